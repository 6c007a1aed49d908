/*
 * Robolectric shadow that swaps Adjust's static entry points for recorders: each call appends one
 * string to a shared static list, which tests clear and then compare with an expected sequence.
 */
package com.adjust.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * 测试用：记录 MainActivity 交给 Adjust 的调用（占位 app token 下真实 SDK 不启动）。
 */
@Implements(Adjust.class)
public class ShadowAdjust {
    public static final List<String> calls = new ArrayList<String>();

    @Implementation
    protected static void onCreate(AdjustConfig config) {
        calls.add("onCreate");
    }

    @Implementation
    protected static void onResume() {
        calls.add("onResume");
    }

    @Implementation
    protected static void onPause() {
        calls.add("onPause");
    }

    @Implementation
    protected static void trackEvent(AdjustEvent event) {
        // An event without revenue is recorded as its token alone; with revenue, token, revenue
        // and currency are joined by spaces, e.g. "u9yyjf 30.0 TWD".
        calls.add(event.revenue == null ? event.eventToken : event.eventToken + " " + event.revenue + " " + event.currency);
    }
}
