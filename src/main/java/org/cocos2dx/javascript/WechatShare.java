/*
 * Keeps one static listener each for share, pay and auth results, so code that receives a result
 * can look up the listener registered earlier and report to it.
 */
package org.cocos2dx.javascript;

public class WechatShare {
    private static IShareCallback mShareCallback;
    private static IWechatPayCallback mPayCallback;
    private static IWechatAuthCallback mAuthCallback;
    public static IShareCallback getShareCallback() {
        return mShareCallback;
    }
    public static IWechatPayCallback getPayCallback() {
        return mPayCallback;
    }
    public static IWechatAuthCallback getAuthCallback() {
        return mAuthCallback;
    }

    /**
     * Replaces any earlier share listener; passing null clears it, and the getter returns null
     * until a listener is set.
     */
    public static void setShareCallback(IShareCallback callback) {
        mShareCallback = callback;
    }
    public static void setPayCallback(IWechatPayCallback callback) {
        mPayCallback = callback;
    }
    public static void setAuthCallback(IWechatAuthCallback callback) {
        mAuthCallback = callback;
    }

    public interface IShareCallback {
        void onShare(int errorCode);
    }
    public interface IWechatPayCallback {
        void onWechatPay(int errorCode, String errorMessage);
    }
    public interface IWechatAuthCallback {
        void onWechatAuth(int errorCode, String code, String state);
    }
}
