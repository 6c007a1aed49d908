package com.norviria.mlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.adjust.sdk.ShadowAdjust;
import com.norviria.sdk.F1Main;
import com.norviria.sdk.util.CheckService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdjust.class)
public class MainActivityTest {
    private static final String GAME_URL = "https://game-cdn.example/h5/index.html?v=";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void launch() {
        ShadowLog.stream = System.out;
        ShadowAdjust.calls.clear();
        app = RuntimeEnvironment.getApplication();
        // 安装器的工作：真实安装总有签名证书
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.wv_game);
    }

    @Test
    public void launchLoadsGameAndStartsSignIn() {
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertEquals(activity, shadowOf(web).getJavascriptInterface("androidMethod"));
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith(GAME_URL));
        assertTrue(shadowOf(web).getWebViewClient() instanceof MainActivity.GameWebViewClient);
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("onCreate", ShadowAdjust.calls.get(0));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, signIn.requestCode);
        assertEquals(F1Main.class.getName(), signIn.intent.getComponent().getClassName());
        Log.d("[启动]", "加载游戏 " + url + "，登录界面 " + signIn.intent.getComponent().getClassName());
        assertEquals("DKYj4oVfLHXIQq0wL+gg5BtNGX0=\n", ShadowLog.getLogsForTag("[微端][key]").get(0).msg);
    }
}
