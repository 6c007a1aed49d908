/*
 * Robolectric tests of MainActivity that call the game page's JavaScript bridge and feed back the
 * sign-in result, then check the URLs loaded into the WebView, the Adjust calls recorded by
 * ShadowAdjust and the PurchaseControl log lines. Before each test, launch() gives the package a
 * signing certificate, runs the activity to resumed and captures the WebView and the object
 * registered as "androidMethod". signIn() plays the F1Main result back through receiveResult, so
 * tests can put page init and sign-in in either order. ShadowAdjust.calls is static, so it is
 * cleared before each launch and again in tests that ignore the launch's own calls.
 */
package com.norviria.mlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.adjust.sdk.ShadowAdjust;
import com.norviria.sdk.F1Main;
import com.norviria.sdk.util.CheckService;
import com.norviria.sdk.util.PurchaseControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdjust.class)
public class MainActivityTest {
    private static final String GAME_URL = "https://game-cdn.example/h5/index.html?v=";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private MainActivity page;

    @Before
    public void launch() {
        // Log output also goes to stdout; ShadowLog still keeps the entries that tests read back
        // by tag.
        ShadowLog.stream = System.out;
        // The list outlives a single test in the same JVM, so it is emptied before the new launch
        // records its onCreate.
        ShadowAdjust.calls.clear();
        app = RuntimeEnvironment.getApplication();
        // 安装器的工作：真实安装总有签名证书
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        // The certificate must be in place before setup(), because the key-hash log checked in
        // launchLoadsGameAndStartsSignIn is already present after launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.wv_game);
        // The bridge object is the activity itself, as the launch test asserts; page names it for
        // the calls the game's JavaScript would make.
        page = (MainActivity) shadowOf(web).getJavascriptInterface("androidMethod");
    }

    /** F1Main 登录，结果按 Android 的方式交回 MainActivity */
    private String signIn() {
        // Takes the sign-in request MainActivity started, removing it from the queue, so each
        // signIn() needs its own started request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Running F1Main through setup() lets it set its result and finish, giving the result code
        // and the intent carrying the uid.
        ShadowActivity f1 = shadowOf(Robolectric.buildActivity(F1Main.class, started.intent).setup().get());
        // The result is delivered with the original request's intent, as onActivityResult would
        // receive it.
        shadowOf(activity).receiveResult(started.intent, f1.getResultCode(), f1.getResultIntent());
        return f1.getResultIntent().getStringExtra("uid");
    }

    private String rspLogin(String uid) {
        // For uid "abc" this gives javascript:rspLogin('{"userId":"abc"}').
        return "javascript:rspLogin('{\"userId\":\"" + uid + "\"}')";
    }

    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsGameAndStartsSignIn() {
        int flags = activity.getWindow().getAttributes().flags;
        // Masking keeps only the two flags under test, so other window flags cannot affect the
        // comparison.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertEquals(activity, shadowOf(web).getJavascriptInterface("androidMethod"));
        String url = lastUrl();
        assertTrue(url.startsWith(GAME_URL));
        assertTrue(shadowOf(web).getWebViewClient() instanceof MainActivity.GameWebViewClient);
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("onCreate", ShadowAdjust.calls.get(0));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Sign-in uses request code 0; a repeated sign-in after reqLogin is expected to use the
        // same code.
        assertEquals(0, signIn.requestCode);
        assertEquals(F1Main.class.getName(), signIn.intent.getComponent().getClassName());
        Log.d("[启动]", "加载游戏 " + url + "，登录界面 " + signIn.intent.getComponent().getClassName());
        assertEquals("DKYj4oVfLHXIQq0wL+gg5BtNGX0=\n", ShadowLog.getLogsForTag("[微端][key]").get(0).msg);
    }

    @Test
    public void signInAfterPageInitSendsLogin() {
        // Page init comes first here: the login screen is shown at once, and rspLogin follows when
        // the sign-in result arrives.
        page.reqInitEnd("");
        assertEquals("javascript:rspShowLogin()", lastUrl());
        assertEquals(rspLogin(signIn()), lastUrl());
    }

    @Test
    public void signInBeforePageInitSendsLoginOnInit() {
        String uid = signIn();
        // A sign-in that finishes first sends nothing to the page, whose last URL is still the
        // game URL; the login is delivered once reqInitEnd arrives.
        assertTrue(lastUrl().startsWith(GAME_URL));
        page.reqInitEnd("");
        assertEquals(rspLogin(uid), lastUrl());
    }

    @Test
    public void cancelledSignInSendsNothing() {
        page.reqInitEnd("");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with a null data intent must leave the page on the login screen
        // without any rspLogin call.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:rspShowLogin()", lastUrl());
        assertEquals(1, ShadowLog.getLogsForTag(PurchaseControl.TAG).size());
    }

    @Test
    public void reqLoginShowsLoginAndStartsSignInAgain() {
        page.reqInitEnd("");
        signIn();
        page.reqLogin("");
        assertEquals("javascript:rspShowLogin()", lastUrl());
        ShadowActivity.IntentForResult again = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, again.requestCode);
        assertEquals(F1Main.class.getName(), again.intent.getComponent().getClassName());
    }

    @Test
    public void reqPayHandsOrderToPurchaseControl() {
        String uid = signIn();
        // The uid in the order comes from the earlier sign-in, while the JSON supplies item,
        // server, role and callback values.
        page.reqPay("{\"payItemId\":\"p1\",\"serverId\":\"s1\",\"roleId\":\"r1\",\"callBackStr\":\"cb\"}");
        assertEquals("itemId: p1 uid: " + uid + " serverId: s1 roleId: r1 callBackStr: cb",
                ShadowLog.getLogsForTag(PurchaseControl.TAG).get(0).msg);
        // Malformed JSON must neither throw nor reach PurchaseFlow, which logs two lines per
        // order, so the count stays at the first order's two.
        page.reqPay("{");
        assertEquals(2, ShadowLog.getLogsForTag(PurchaseControl.TAG).size());
    }

    @Test
    public void payTrackingCountsFirstPayOnce() {
        // This drops the launch's onCreate entry so only tracking calls are compared.
        ShadowAdjust.calls.clear();
        page.reqTrackEventPayCount("{\"payNum\":30}");
        page.reqTrackEventPayCount("{\"payNum\":60}");
        page.reqTrackEventPayCount("{}");
        // Traced: payNum 30 records the revenue event, then vjb7gr and the one-time 2qglx6, and
        // clears __payFirst; payNum 60 records only the revenue event and vjb7gr; an object
        // without payNum records nothing.
        assertEquals(Arrays.asList("u9yyjf 30.0 TWD", "vjb7gr", "2qglx6", "u9yyjf 60.0 TWD", "vjb7gr"), ShadowAdjust.calls);
        assertFalse(activity.getSharedPreferences("xiyouGame", Activity.MODE_PRIVATE).getBoolean("__payFirst", true));
    }

    @Test
    public void upInfoTracksRegisterAndLoginOnce() {
        ShadowAdjust.calls.clear();
        for (String infoType : new String[] {"0", "0", "1", "1", "2"}) {
            page.reqUpInfo("{\"infoType\":" + infoType + "}");
        }
        // Five reports yield only two events, each recorded once, so repeated info types add
        // nothing.
        assertEquals(Arrays.asList("w5j2zm", "2ieu27"), ShadowAdjust.calls);
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定退出游戏?", shadowOf(dialog).getMessage().toString().trim());
        // The positive button keeps the game running; only the negative button in the second
        // dialog finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the finishing state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleTellsAdjustAndDestroyReleasesWebView() {
        ShadowAdjust.calls.clear();
        controller.pause().resume().pause().stop().destroy();
        // Both pauses and the resume reach Adjust, while stop and destroy add no Adjust calls;
        // destroy must also detach and destroy the WebView and stop CheckService.
        assertEquals(Arrays.asList("onPause", "onResume", "onPause"), ShadowAdjust.calls);
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(CheckService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void linkOpensInSameWebView() {
        String link = "https://game-cdn.example/h5/news.html";
        // WebResourceRequest is an interface, so a dynamic proxy answers every method with the
        // link's Uri; the test relies on the client reading only the URL from it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        // A true return means the client handled the link itself by loading it into the same
        // WebView, as lastUrl shows.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request));
        assertEquals(link, lastUrl());
    }

    @Test
    public void keyHashIsBase64OfSha1OfFirstCertificate() {
        assertEquals("DKYj4oVfLHXIQq0wL+gg5BtNGX0=\n", activity.getKeyHash(activity));
        // Without any certificate getKeyHash returns an empty string rather than failing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[0];
        assertEquals("", activity.getKeyHash(activity));
    }
}
