/*
 * Connects the app to the WeChat SDK for app login, QR-code login, payment and image sharing, and
 * turns SDK replies into events dispatched through AppActivity.instance. getInstance must run
 * first, because init creates the IWXAPI and IDiffDevOAuth kept in static fields that every other
 * method reads. Requests go out through sendReq. Their replies come back when handleIntent passes
 * WeChat's Intent to the SDK, and onResp sorts them by response class into auth, pay or share
 * events. QR-code login reports through an OAuthListener instead, as status 0, then 1, then 2.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tianying.babybridge.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.cocos2dx.javascript.common.Common;
import org.cocos2dx.lib.Cocos2dxHelper;

public class WXApiManager implements IWXAPIEventHandler{

    /**
     * Set only by init, so static methods called before getInstance dereference null.
     */
    public static IWXAPI m_wechatApi;
    public static WXApiManager sWxApiMgr;
    private static IDiffDevOAuth m_oauth;

    /**
     * Builds and initialises the manager on the first call, then returns the same one.
     */
    public static WXApiManager getInstance() {
        if (sWxApiMgr == null) {
            sWxApiMgr = new WXApiManager();
            sWxApiMgr = sWxApiMgr.init();
        }
        return sWxApiMgr;
    }

    public WXApiManager init() {
        // Uses AppActivity.instance as the context, so the activity must exist before the first
        // getInstance call.
        m_wechatApi = WXAPIFactory.createWXAPI(AppActivity.instance, "YOUR_WECHAT_APP_ID", false);
        m_wechatApi.registerApp("YOUR_WECHAT_APP_ID");

        m_oauth = DiffDevOAuthFactory.getDiffDevOAuth();

        return this;
    }


    /**
     * The SDK parses the Intent and calls back onReq or onResp on this instance.
     */
    public void handleIntent(Intent intent) {
        m_wechatApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    public static boolean isWXAppInstalled() {
        return m_wechatApi.isWXAppInstalled();
    }

    /**
     * If WeChat is not installed, shows a toast and returns false without trying to open it.
     */
    public static boolean openWXApp(){
        if(!m_wechatApi.isWXAppInstalled()){
            Toast.makeText(AppActivity.instance, "没有安装微信，请先安装微信!", Toast.LENGTH_LONG).show();
            return false;
        }
        return m_wechatApi.openWXApp();
    }

    public static boolean wechatLogin() {

        if (!m_wechatApi.isWXAppInstalled()) {
            Toast.makeText(AppActivity.instance, "没有安装微信，请先安装微信!", Toast.LENGTH_LONG).show();

            return false;
        }

        // Asks for user-info scope. The outcome arrives later in onResp as WECHAT_AUTH_EVENT.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "BabyBridge";

        // The result only says whether the request was sent, not whether login succeeded.
        return m_wechatApi.sendReq(req);
    }

    private static OAuthListener m_authListener;

    public static void wechatCodeLogin(String sdkTicket) throws NoSuchAlgorithmException {
        final String timestamp = Long.toString(System.currentTimeMillis());
        // The nonce comes from the millisecond timestamp, so two calls in the same millisecond
        // share both the nonce and the QR image file name.
        final String nonceStr = "baby" + timestamp + "bridge";
        // The signed string joins the keys in this fixed order, and reordering them changes the
        // signature.
        String signUrl = "appid=" + "YOUR_WECHAT_APP_ID" + "&" + "noncestr=" + nonceStr + "&sdk_ticket=" + sdkTicket + "&timestamp=" + timestamp;

        // SHA-1 signature of the parameters, as lowercase hex
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(signUrl.getBytes());
        byte[] digest = messageDigest.digest();
        StringBuffer signSb = new StringBuffer();
        for (int i = 0; i < digest.length; ++i) {
            // Masking makes the byte unsigned in the range 0..255. For example, -1 becomes 255,
            // which is "ff", and 10 becomes "0" plus "a", which is "0a". Each byte therefore
            // yields two hex digits, 40 characters for SHA-1.
            int value = digest[i] & 255;
            if (value < 16) {
                signSb.append("0");
            }

            signSb.append(Integer.toHexString(value));
        }
        String signature = signSb.toString();

        // Ends any earlier session and drops its listeners before starting a new one, so old
        // callbacks cannot dispatch events for it.
        m_oauth.stopAuth();
        m_oauth.removeAllListeners();
        m_oauth.detach();

        m_oauth.auth("YOUR_WECHAT_APP_ID", "snsapi_userinfo", nonceStr, timestamp, signature, new OAuthListener() {
            @Override
            public void onAuthGotQrcode(String s, byte[] bytes) {

                // Saves the QR image as a PNG in the Cocos writable path, replacing any file of
                // the same name, then reports status 0 with that path.
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                FileOutputStream fileOutputStream = null;
                try {
                    String imgName = "login_code_" + nonceStr + ".png";
                    String strFileDir = Cocos2dxHelper.getCocos2dxWritablePath()
                            + "/" + imgName;
                    final File file = new File(strFileDir);
                    if(file.exists()){
                        file.delete();
                    }
                    fileOutputStream = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.PNG,90,fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();

                    HashMap<String,String> extensionMap = new HashMap<>();
                    extensionMap.put("status","0");
                    extensionMap.put("path",strFileDir);
                    AppActivity.instance.dispathEvent("WECHAT_AUTH_CODE_EVENT",extensionMap);

                } catch (FileNotFoundException e) {
                    // On a write failure only the stack trace is printed, and no event is sent.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onQrcodeScanned() {
                // Status 1 tells the script side that the code was scanned but not yet confirmed.
                HashMap<String,String> extensionMap = new HashMap<>();
                extensionMap.put("status","1");
                AppActivity.instance.dispathEvent("WECHAT_AUTH_CODE_EVENT",extensionMap);
            }

            @Override
            public void onAuthFinish(final OAuthErrCode errCode, final String authCode) {

                // Only success dispatches status 2 with the auth code, and any other error code
                // produces no event.
                if (OAuthErrCode.WechatAuth_Err_OK == errCode) {
                    HashMap<String,String> extensionMap = new HashMap<>();
                    extensionMap.put("status","2");
                    extensionMap.put("code",authCode);
                    AppActivity.instance.dispathEvent("WECHAT_AUTH_CODE_EVENT",extensionMap);


                }
            }

        });
    }

    /**
     * Sends the server-prepared order fields unchanged with the fixed package value. The payment
     * result arrives in onResp.
     */
    public static void wechatPay(String appId,String partnerId,String nonceStr,String timeStamp,String prepayId,String sign){
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId= prepayId;
        request.nonceStr= nonceStr;
        request.timeStamp= timeStamp;
        request.packageValue = "Sign=WXPay";
        request.sign= sign;
        m_wechatApi.sendReq(request);

    }

    public static void shareToWechat(String scene) {

        if (!m_wechatApi.isWXAppInstalled()) {
            Toast.makeText(AppActivity.instance, "没有安装微信，请先安装微信!", Toast.LENGTH_LONG).show();

            return;
        }

        // Shares a bundled image resource. The 45x45 thumbnail is scaled from it before the source
        // bitmap is recycled.
        Bitmap bmp = BitmapFactory.decodeResource(AppActivity.instance.getResources(), R.mipmap.babybridge_share);
        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = imgObj;

        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 45, 45, true);
        bmp.recycle();
        mediaMessage.thumbData = Common.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time serves as the transaction id for this request.
        req.transaction = Long.toString(System.currentTimeMillis());
        req.message = mediaMessage;
        // "0" selects the chat session, and any other string selects the timeline. A null scene
        // throws.
        if (scene.equals("0")) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        m_wechatApi.sendReq(req);
    }

    @Override
    public void onResp(BaseResp baseResp) {

        // Compares exact classes, so a subclass of a known response goes to the last branch. The
        // auth error code becomes the status string.
        if (baseResp.getClass().equals(SendAuth.Resp.class)) {
            SendAuth.Resp sendAuth = (SendAuth.Resp)baseResp;

            HashMap<String,String> extensionMap = new HashMap<>();
            extensionMap.put("status",sendAuth.errCode + "");
            extensionMap.put("msg",sendAuth.errCode == 0 ? "登录成功" : "登录失败");
            extensionMap.put("code",sendAuth.code);
            AppActivity.instance.dispathEvent("WECHAT_AUTH_EVENT",extensionMap);

        } else if(baseResp.getClass().equals(PayResp.class)){
            PayResp resp = (PayResp)baseResp;

            // Passes the pay error code with a message, and 0 means success.
            AppActivity.instance.dispatchPayEvent(resp.errCode,(resp.errCode == 0 ? "购买成功" : "购买失败"),null,null);

        }else{
            // Every other response type, share replies among them, is reported as
            // WECHAT_SHARE_EVENT carrying only the error code.
            HashMap<String,String> extensionMap = new HashMap<>();
            extensionMap.put("status",baseResp.errCode + "");
            AppActivity.instance.dispathEvent("WECHAT_SHARE_EVENT",extensionMap);

        }

    }

    /**
     * Returns the same app id literal used in init and in the QR-login signature.
     */
    public static String getWXAppId(){
        return "YOUR_WECHAT_APP_ID";
    }

    public static String getWXSecret(){
        return "YOUR_WECHAT_APP_SECRET";
    }
}
