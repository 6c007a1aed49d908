package com.norviria.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * 替身：norviria SDK 的支付（原 SDK 无法获取）。这里没有商店，所有订单都是未支付。
 */
public class PurchaseControl {
    public static final String TAG = "PurchaseControl";

    public PurchaseControl(Activity activity) {
    }

    /**
     * 支付：记录订单，回答未支付
     * */
    public void PurchaseFlow(String itemId, String uid, String serverId, String roleId, String callBackStr) {
        Log.d(TAG, "itemId: " + itemId + " uid: " + uid + " serverId: " + serverId
                + " roleId: " + roleId + " callBackStr: " + callBackStr);
        Log.d(TAG, "未支付：没有商店");
    }

    /**
     * 没有发起过支付，所以不处理任何返回
     * */
    public boolean getHasActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "没有进行中的支付 requestCode: " + requestCode + " resultCode: " + resultCode);
        return false;
    }
}
