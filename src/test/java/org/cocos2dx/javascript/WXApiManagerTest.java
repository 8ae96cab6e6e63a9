/*
 * Before each test a WeChat package with a launcher activity and pay meta-data is installed, and
 * AppActivity is started. Outgoing calls are checked by reading the next activity started in
 * WeChat's package and parsing its extras with the SDK's Req classes. Incoming answers go through
 * respond, which sends from a context posing as WeChat, checks through the manifest that the
 * intent lands on WXEntryActivity, and launches it; the game-facing results are then compared with
 * scripts() in order. The QR-code login swaps m_oauth for a proxy that records its arguments.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AppActivityTest.script;
import static org.cocos2dx.javascript.AppActivityTest.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tianying.babybridge.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * WeChat is not here; the tests stand in for it: the app is the package com.tencent.mm installed
 * in the package manager, a request is read from the activity that the SDK starts in it, and a
 * response is built with the SDK's Resp classes and MMessageActV2, as WeChat builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class WXApiManagerTest {
    private static final String WECHAT = "com.tencent.mm";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void installWeChatAndStart() {
        // Installed before AppActivity starts, so WeChat is present when the manager is first
        // built.
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WECHAT;
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = WECHAT;
        // The SDK sends a pay to the activity that WeChat names here.
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WECHAT + ".PayUI");
        packages.installPackage(wechat);
        // The launcher activity with a MAIN/LAUNCHER filter is what openWXApp is expected to
        // start.
        ComponentName launcher = new ComponentName(WECHAT, WECHAT + ".LauncherUI");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        AppActivityTest.start();
    }

    /** The request that the SDK handed to WeChat. */
    private static Bundle sentToWeChat() {
        // Each call takes the next started activity off the queue, so tests read requests in the
        // order they were sent, and null means none.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(WECHAT, intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** WeChat's answer, delivered to the app's activity named as WeChat names it. */
    private static void respond(BaseResp resp, String activity) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        // The activity name is appended to the app's package, so ".wxapi.WXPayEntryActivity"
        // resolves inside the app.
        args.targetClassName = args.targetPkgName + activity;
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = new Bundle();
        // The response is serialized with the SDK's own toBundle, so WXEntryActivity reads it as
        // it would from WeChat.
        resp.toBundle(args.bundle);
        // The wrapper reports WeChat's package name so the message is built as coming from WeChat.
        assertTrue(MMessageActV2.send(new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        }, args));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // Resolving through the package manager checks the manifest: the target must be exported
        // and be WXEntryActivity itself or an alias whose target it is, which covers
        // WXPayEntryActivity.
        ActivityInfo target = app().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(target.exported);
        assertEquals(WXEntryActivity.class.getName(), target.targetActivity != null ? target.targetActivity : target.name);
        // The activity's onCreate hands the intent to WXApiManager and finishes, which is where
        // the game's event is dispatched.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    @Test
    public void isInstalledAndOpens() {
        assertTrue(WXApiManager.isWXAppInstalled());
        assertTrue(WXApiManager.openWXApp());
        assertEquals(WECHAT + ".LauncherUI", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginSendsAnAuthRequest() {
        assertTrue(WXApiManager.wechatLogin());
        assertEquals("snsapi_userinfo", new SendAuth.Req(sentToWeChat()).scope);
    }

    @Test
    public void withoutWeChatLoginAsksForIt() {
        // Without WeChat, login returns false, shows the install toast and starts no activity.
        shadowOf(app().getPackageManager()).removePackage(WECHAT);
        assertFalse(WXApiManager.wechatLogin());
        assertEquals("没有安装微信，请先安装微信!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void qrCodeLoginIsSignedAndReportsEachStep() throws Exception {
        // The QR-code server can't be reached: the test takes auth's arguments and drives its listener.
        final Object[][] auth = new Object[1][];
        // The proxy records the arguments of auth and answers true to any boolean method and null
        // to the rest.
        IDiffDevOAuth oauth = (IDiffDevOAuth) Proxy.newProxyInstance(IDiffDevOAuth.class.getClassLoader(),
                new Class<?>[] {IDiffDevOAuth.class}, (proxy, method, args) -> {
                    if (method.getName().equals("auth")) {
                        auth[0] = args;
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        Field field = WXApiManager.class.getDeclaredField("m_oauth");
        field.setAccessible(true);
        field.set(null, oauth);

        WXApiManager.wechatCodeLogin("ticket-1");
        // The arguments are read by position: 2 is the nonce, 3 the timestamp, 4 the signature and
        // 5 the listener.
        String nonce = (String) auth[0][2];
        String timestamp = (String) auth[0][3];
        assertEquals("baby" + timestamp + "bridge", nonce);
        // The signed string lists appid, noncestr, sdk_ticket and timestamp in alphabetical order;
        // its SHA-1 is compared as 40 lowercase hex digits, zero-padded.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(("appid=YOUR_WECHAT_APP_ID&noncestr=" + nonce
                + "&sdk_ticket=ticket-1&timestamp=" + timestamp).getBytes());
        assertEquals(String.format("%040x", new BigInteger(1, digest)), auth[0][4]);

        OAuthListener listener = (OAuthListener) auth[0][5];
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        listener.onAuthGotQrcode("", png.toByteArray());
        listener.onQrcodeScanned();
        // A timeout produces no event: only the QR code (status 0, with the saved PNG's path), the
        // scan (status 1) and the success (status 2, with the code) reach the game.
        listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_Timeout, null);
        listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "code-1");

        // The QR code is written under the writable path with the nonce in its name, and its
        // 8-pixel width proves the bytes were saved intact.
        String path = Cocos2dxHelper.getCocos2dxWritablePath() + "/login_code_" + nonce + ".png";
        assertEquals(8, BitmapFactory.decodeFile(path).getWidth());
        assertEquals(List.of(script("WECHAT_AUTH_CODE_EVENT", "{\"path\":\"" + path + "\",\"status\":\"0\"}"),
                script("WECHAT_AUTH_CODE_EVENT", "{\"status\":\"1\"}"),
                script("WECHAT_AUTH_CODE_EVENT", "{\"code\":\"code-1\",\"status\":\"2\"}")), scripts());
    }

    @Test
    public void paySendsAPayRequest() {
        // packageValue is fixed at "Sign=WXPay" whatever is passed, while prepayId and sign are
        // carried through.
        WXApiManager.wechatPay("YOUR_WECHAT_APP_ID", "partner", "nonce", "1700000000", "prepay-1", "sign");
        PayReq req = new PayReq();
        req.fromBundle(sentToWeChat());
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("prepay-1", req.prepayId);
        assertEquals("sign", req.sign);
    }

    @Test
    public void shareSendsTheImageToAChatOrTheTimeline() {
        // The argument is a string: "0" targets a chat and "1" the timeline.
        WXApiManager.shareToWechat("0");
        SendMessageToWX.Req chat = new SendMessageToWX.Req(sentToWeChat());
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        byte[] thumb = chat.message.thumbData;
        // The thumbnail is expected to be 45 pixels high, and the media object must pass the SDK's
        // own argument check.
        assertEquals(45, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getHeight());
        assertTrue(chat.message.mediaObject.checkArgs());

        WXApiManager.shareToWechat("1");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, new SendMessageToWX.Req(sentToWeChat()).scene);
    }

    @Test
    public void responsesReachTheGame() {
        // Responses are delivered one after another and the four expected scripts follow the same
        // order.
        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "code-2";
        respond(login, ".wxapi.WXEntryActivity");
        PayResp unpaid = new PayResp();
        // A user cancel maps to PAY_EVENT status -2, the same status AppActivityTest dispatches by
        // hand.
        unpaid.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        respond(unpaid, ".wxapi.WXPayEntryActivity");
        PayResp paid = new PayResp(); // set paid by the test
        respond(paid, ".wxapi.WXPayEntryActivity");
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // A share failure's errCode passes through as the status, giving -3.
        share.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        respond(share, ".wxapi.WXEntryActivity");
        // A login with errCode 0 reports status 0 with the code; the keys appear in HashMap order.
        assertEquals(List.of(script("WECHAT_AUTH_EVENT", "{\"msg\":\"登录成功\",\"code\":\"code-2\",\"status\":\"0\"}"),
                script("PAY_EVENT", "{\"msg\":\"购买失败\",\"status\":\"-2\"}"),
                script("PAY_EVENT", "{\"msg\":\"购买成功\",\"status\":\"0\"}"),
                script("WECHAT_SHARE_EVENT", "{\"status\":\"-3\"}")), scripts());
    }
}
