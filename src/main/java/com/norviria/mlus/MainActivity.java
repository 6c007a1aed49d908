/*
 * Hosts an H5 game in a full-screen WebView and bridges it to a native login SDK, a purchase
 * controller and Adjust analytics. onCreate wires the WebView, loads the game, starts CheckService
 * and launches the SDK login activity, whose result comes back through onActivityResult and is
 * forwarded to the page. The page's init call (reqInitEnd) and the SDK login result can arrive in
 * either order, so both paths call loginSendH5, which pushes rspLogin only once h5Init is set and
 * a login string exists. Page scripts reach payment and tracking through the @JavascriptInterface
 * methods, and once-only tracking events are gated by boolean flags in SharedPreferences.
 */
package com.norviria.mlus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.norviria.sdk.F1Main;
import com.norviria.sdk.util.CheckService;
import com.norviria.sdk.util.PurchaseControl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends Activity{
    /**
     * Static handle to the most recently created activity, overwritten in each onCreate.
     */
    public static  MainActivity ins;

    public static final String TAG = MainActivity.class.getName();
    //Android控件
    private AlertDialog dialog;
    private WebView mWebview;
    /**
     * Same object as this; the bridge methods and anonymous runnables call through it.
     */
    private MainActivity instance;
	private boolean sdkIsInitialized;
	
    /**
     * Set only by a successful login in onActivityResult; pay passes it as is, so it is null until
     * login succeeds.
     */
    private String sdkUID;
	private String randoms;
	/**
	 * Built once per onCreate by getRandom: 14 time digits followed by 6 random digits.
	 */
	private String mRandom;

    /**
     * Read in rspShowLogin only after sdkIsInitialized is true, because && short-circuits before
     * this Boolean is unboxed.
     */
    private Boolean first_run;//是否第一次推广标识
    public PurchaseControl mPurchaseControl;

    /**
     * Login JSON handed to the page; an empty value means no SDK login result has arrived yet.
     */
    public String loginParamStr = "";
    /**
     * Set to -1 by loginSDK, which makes rspShowLogin tell the page to show its login screen.
     */
    public int h5LoginSuc = 0;
    /**
     * Becomes true when the page reports reqInitEnd; until then nothing is pushed into the page.
     */
    private boolean h5Init = false;
	private boolean isInitSDK = false;


    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//		全屏显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getRandom();
        ins = this;

        instance = MainActivity.this;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before initViews, because findViewById looks up the WebView in
        // it.
        setContentView(R.layout.activity_main);

        initViews();

        // Started here and stopped in onDestroy, so it runs for the activity's lifetime.
        startService(new Intent(this, CheckService.class));
		
		//初始化SDK
        mPurchaseControl = new PurchaseControl(this);

// 加载游戏
        loadGame();

        //Adjust
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(MainActivity.this, appToken, environment);
        Adjust.onCreate(config);


        //调用sdk登录，成功后获取uid。
        sdkInit();


        //查看此源码的keyHash值
        Log.d("[微端][key]", getKeyHash(MainActivity.this));

    }

    @SuppressLint("JavascriptInterface")
    protected void initViews() {
        // 初始化WebView组件
        mWebview = findViewById(R.id.wv_game);
        //实现webview和html页面的交互调用。
        mWebview.addJavascriptInterface(this, "androidMethod");
        // 启用JavaScript
        mWebview.getSettings().setJavaScriptEnabled(true);
        // 关闭表单数据保存
        mWebview.getSettings().setSaveFormData(false);
        // 设置是否开启密码保存功能
        mWebview.getSettings().setSavePassword(false);
        // 设置是否支持缩放
        mWebview.getSettings().setSupportZoom(true);

        //支持localstorage
        mWebview.getSettings().setDomStorageEnabled(true);

        // 设置WebView是否支持使用屏幕控件或手势进行缩放
        mWebview.getSettings().setBuiltInZoomControls(true);

        //设置WebView是否显示屏幕放大缩小按钮
        mWebview.getSettings().setDisplayZoomControls(false);

        //设置WebView是否使用概述模式加载页面
        mWebview.getSettings().setLoadWithOverviewMode(true);
    }

    private void loadGame() {

        // WebView calls are posted to the UI thread so loadGame is correct from any caller.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebview.setVisibility(View.VISIBLE);

                loadGame_();
            }
        });
    }

    private void loadGame_() {
        Date date=new Date();

        // 以当前时间作为版本参数，避免缓存
        String game_date = String.valueOf(date.getYear()) + String.valueOf(date.getMonth()) + String.valueOf(date.getDate()) + String.valueOf(date.getHours()) +String.valueOf(date.getMinutes()) ;
        String url_game  = "https://game-cdn.example/h5/index.html?v=" + game_date;
        mWebview.loadUrl(url_game);
        // Later navigations then go through GameWebViewClient, which keeps them inside this
        // WebView.
        mWebview.setWebViewClient(new GameWebViewClient());
    }

    private void sdkInit() {
        Log.d("[微端][安卓]","初始化开始");
        // sdk登录
        loginSDK();
    }

	/**
	 * Reached from reqInitEnd; setting h5Init first is what lets rspShowLogin and loginSendH5 pass
	 * their checks.
	 */
	public void init() {
        h5Init = true;
        // 执行一次登录再执行此句
        rspShowLogin();
        // 登录先执行后，会通知h5登录成功。先后顺序不确定，所以都执行。但有一个先执行后，都可以正常运行
        loginSendH5();
    }

    public void onLoginRsp(String str) {
        // Stored so that init can resend it if the page initializes later than the login
        // completes.
        loginParamStr = str;
        // 登录先执行后，会通知h5登录成功。先后顺序不确定，所以都执行。但有一个先执行后，都可以正常运行
        loginSendH5();
        if (!h5Init) {
            Log.d("[微端][安卓]重点","sdk登录完成，但H5没初始化");
        }
    }

	/**
     * 发送登录参数到h5
     * */
	private void loginSendH5() {
        if (h5Init && loginParamStr != "") {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("[微端][安卓]", "发送到h5> " + loginParamStr);
                    // The JSON is placed inside single quotes in a javascript: URL, e.g.
                    // {"userId":"42"} becomes rspLogin('{"userId":"42"}').
                    mWebview.loadUrl("javascript:rspLogin('" + loginParamStr + "')");
                }
            });
        }
    }

    /**
     * sdk登录
     * */
    public void loginSDK() {
        // With h5LoginSuc at -1, rspShowLogin's condition reduces to h5Init alone.
        h5LoginSuc = -1;
        // 执行一次登录再执行此句
        rspShowLogin();

        // 切换SDK
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, F1Main.class);
        // Request code 0 is the one onActivityResult treats as a login result.
        startActivityForResult(intent, 0);
    }

    /**
     * sdk支付
     * */
    public void pay(String itemId, String serverId, String roleId, String callBackStr) {
        // Uses the sdkUID from the last successful login alongside the page's purchase parameters.
        mPurchaseControl.PurchaseFlow(itemId, sdkUID, serverId, roleId, callBackStr);
    }

    /**
     * 控制是否显示登录界面
     * */
    private void rspShowLogin() {
        // 退出登录，回到登录界面
        // h5没登录，登录失败，直接在登录界面显示
        // 已进入游戏，进行的登录操作，在第一次显示
        if (h5Init && (h5LoginSuc==-1 || sdkIsInitialized&&first_run)) {
            // Reached only when the page is initialized and either a login is pending or the SDK
            // is initialized on a first run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("[微端][登录]","通知h5显示登录");
                    mWebview.loadUrl("javascript:rspShowLogin()");
                }
            });
        }
    }

    /**
     * adjust统计
     * */
    private void trackEvent(String eventName) {
        // Each event is identified only by its token string.
        Adjust.trackEvent(new AdjustEvent(eventName));
    }

    /**
     * 统计充值人数
     * */
    public void trackEventPayCount() {
        trackEvent("vjb7gr");
    }

    /**
     * 统计充值金额
     * */
    public void trackEventPayNum(final Double payNum) {
        trackEventPay(payNum, "u9yyjf");
    }
    /**
     * 统计登录人数
     * */
    public void trackEventLogin() {
        // getSetLocalValue is true only on the first call per flag name, so this event is sent
        // once per install's preference data.
        if (getSetLocalValue("__login")) {
            trackEvent("2ieu27");
        }
    }
    /**
     * 统计注册人数
     * */
    public void trackEventReg() {
        if (getSetLocalValue("__reg")) {
            trackEvent("w5j2zm");
        }
    }
    /**
     * 统计首次充值人数
     * */
    public void trackEventPayFirst() {
        if (getSetLocalValue("__payFirst")) {
            trackEvent("2qglx6");
        }
    }

    /**
     * 获取setLocal的值，获取后再这里插入相应的起始值
     * */
    private Boolean getSetLocalValue(String valueName) {
        // Missing keys default to true; the first read writes false with a synchronous commit, so
        // every later call returns false.
        final SharedPreferences mGameSetting= getSharedPreferences("xiyouGame", Activity.MODE_PRIVATE);
        Boolean first = mGameSetting.getBoolean(valueName, true);
        if (first) {
            mGameSetting.edit().putBoolean(valueName, false).commit();
        }
        return first;
    }

    /**
     * 统计充值金额
     * */
    private void trackEventPay(final Double payNum, String eventName){
        final AdjustEvent adjustEvent = new AdjustEvent(eventName);
        // The amount comes from the page and is always reported in TWD.
        adjustEvent.setRevenue(payNum, "TWD");
        Adjust.trackEvent(adjustEvent);
    }

    public String getKeyHash(final Context context) {
        try {
            // Hashes the first signing certificate with SHA and Base64-encodes it (DEFAULT adds a
            // trailing newline); returns "" when there is no signature or a lookup fails.
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 生命周期，摧毁activity
     * */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy。。。。。");

        if (mWebview != null) {
            // Clears the page and history, then detaches the view from its parent before destroy
            // so it is no longer attached when released.
            mWebview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebview.clearHistory();

            ((ViewGroup) mWebview.getParent()).removeView(mWebview);
            mWebview.destroy();
            mWebview = null;
        }
        stopService(new Intent(this, CheckService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Adjust's pause and resume calls are paired with the activity lifecycle.
        Adjust.onPause();
        Log.d("[微端][Adjust]","onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume();
        Log.d("[微端][Adjust]","onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop。。。。。");
    }

    /**
     * 请求码为0且成功时为sdk登录返回，其余交给支付处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful request-code-0 result counts as login; the uid is wrapped as JSON,
        // e.g. "abc" gives {"userId":"abc"}.
        if (requestCode==0&&resultCode==Activity.RESULT_OK) {
            sdkUID = intent.getExtras().getString("uid");
            //登录成功
            Log.d("[微端][安卓]UID:", sdkUID);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("userId", sdkUID);
            onLoginRsp(new JSONObject(data).toString());
        }else{
            Log.d("[微端][安卓]requestCode:", String.valueOf(requestCode) + " resultCode:"+String.valueOf(resultCode));
            // Every other result, including a cancelled login with code 0, is handed to the
            // purchase controller.
            mPurchaseControl.getHasActivityResult(requestCode,resultCode,intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){//捕捉返回键
            // Cancels any earlier dialog so repeated back presses do not stack confirmations.
            if(dialog!=null){
                dialog.cancel();
            }
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage("         您确定退出游戏?       ");
            // The positive button is labelled cancel and only closes the dialog; the negative
            // button finishes the activity.
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    instance.finish();
                }
            });
            dialog=builder.create();
            dialog.show();

        }

        return false;//对于其他键盘事件不进行拦截
    }

    private void getRandom() {
        //获取日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Yields the 14 digits of yyyyMMddHHmmss.
        String time = sdf.format(new Date()).replaceAll("[[\\s-:punct:]]","");    //将字符串中的空格、横线与：去掉
        Log.e("日期格式：",time);
        Random random = new Random();
        randoms = "";
        // Six independent digits 0–9, so leading zeros are possible and the length is always 6.
        for (int i = 0; i < 6; i++) {
            randoms += random.nextInt(10);
        }
        Log.e("随机数：",randoms);
        //拼接为随机码
        mRandom = time + randoms;
        Log.e(TAG, "mRandom:" + mRandom);
    }

    /**************************JavascriptInterface***************************/
    @JavascriptInterface
    public void reqLogin(String jsonData) {
        // Restarts the SDK login flow; the page hears the result later via rspLogin.
        instance.loginSDK();
        Log.d("[微端][安卓]: ", "h5调起登录");
    }

    @JavascriptInterface
    public void reqPay(String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);
            // optString yields "" for absent keys, while malformed JSON is caught below and no
            // purchase starts.
            String itemId = json.optString("payItemId");
            String serverId = json.optString("serverId");
            String roleId = json.optString("roleId");

            String callBackStr = json.optString("callBackStr");
            Log.d("[微端][安卓]reqPay: ", "===================");
            Log.d("[微端][安卓] ", "ItemID: " + itemId);
            Log.d("[微端][安卓] ", "ServerID: " + serverId);
            Log.d("[微端][安卓] ", "RoleID: " + roleId);
            Log.d("[微端][安卓] ", "Params: " + callBackStr);

            Log.d("[微端][安卓]支付: ", "调用sdk支付");

            instance.pay(itemId, serverId, roleId, callBackStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void reqInitEnd(String jsonData) {
        Log.d("[微端][安卓]init: ", "h5初始化完成");
        // Marks the page ready and may immediately push rspShowLogin and rspLogin.
        instance.init();
    }

    @JavascriptInterface
    public void reqTrackEventPayCount(String jsonData) {
        // 统计：充值金额、充值人数和首次充值人数

        Log.d("[微端][安卓]统计: ", "充值金額");

        try {
            JSONObject json = new JSONObject(jsonData);
            // getDouble throws when payNum is absent or not numeric, so none of the three events
            // below fire in that case.
            Double payNum = json.getDouble("payNum");
            instance.trackEventPayNum(payNum);
            instance.trackEventPayCount();
            // The first-payment event is gated by the "__payFirst" flag and is sent only once.
            instance.trackEventPayFirst();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void reqUpInfo(String jsonData) {
        //统计，参数：注册人数、登录人数
        try {
            JSONObject json = new JSONObject(jsonData);
            // optInt defaults to 0, so a missing infoType is counted as a registration; values
            // other than 0 and 1 are ignored.
            int infoType = json.optInt("infoType");
            if (infoType == 0) {
                instance.trackEventReg();
            } else if (infoType == 1) {
                instance.trackEventLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /************************************设置WebViewClient类*******************************/

    class GameWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every requested URL is reloaded in this same WebView, and returning true tells
            // WebView the load was handled here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.loadUrl(request.getUrl().toString());
            } else {
                view.loadUrl(request.toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("WebView", "开始访问网页");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Adds nothing beyond the default behaviour.
            super.onPageFinished(view, url);
        }
    }
}
