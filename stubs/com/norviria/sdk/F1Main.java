package com.norviria.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * 替身：norviria SDK 的登录界面（原 SDK 无法获取）。
 * 以游客身份登录，返回 RESULT_OK 和 "uid"；游客 uid 只生成一次并保存，下次登录仍是同一个。
 */
public class F1Main extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences guest = getSharedPreferences("F1Main", MODE_PRIVATE);
        String uid = guest.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            guest.edit().putString("uid", uid).commit();
        }
        setResult(RESULT_OK, new Intent().putExtra("uid", uid));
        finish();
    }
}
