package com.norviria.sdk.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 替身：norviria SDK 的 CheckService（原 SDK 无法获取），这里什么都不做。
 */
public class CheckService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
