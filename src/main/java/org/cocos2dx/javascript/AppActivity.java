package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.cocos2dx.javascript.service.UploadLogService;
import org.cocos2dx.javascript.zip.DecryptionZipUtil;
import org.cocos2dx.javascript.zip.ZipCacllback;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The game's activity. The game's JavaScript reaches Java through the statics here and in
 * WXApiManager and UMAnalysis, and Java answers through dispathEvent.
 */
public class AppActivity extends Cocos2dxActivity {

    public static AppActivity instance;
    public static SharedPreferences info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        info = getSharedPreferences("info", MODE_PRIVATE);
        Config.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Config.gameLogFile = Cocos2dxHelper.getCocos2dxWritablePath() + "/gamelog/";
        WXApiManager.getInstance();
    }

    // Umeng records events and levels only within the session that these two open and close.
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Hands the event and its map, as JSON, to the game's JavaScript on the GL thread.
     */
    public void dispathEvent(String eventName, HashMap<String, String> extensionMap) {
        Gson gson = new Gson();
        final String script = "cc.eventManager.dispatchCustomEvent(" + gson.toJson(eventName) + ","
                + gson.toJson(extensionMap) + ");";
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    public void dispatchPayEvent(int status, String msg, String orderId, String productId) {
        HashMap<String, String> extensionMap = new HashMap<>();
        extensionMap.put("status", status + "");
        extensionMap.put("msg", msg);
        extensionMap.put("orderId", orderId);
        extensionMap.put("productId", productId);
        dispathEvent("PAY_EVENT", extensionMap);
    }

    /**
     * Called by the game: zips the log fileName in Config.gameLogFile into fileName + ".zip" beside
     * it, then uploads the zip with UploadLogService.
     */
    public static void uploadLog(final String fileName) {
        Config.fileName = fileName;
        DecryptionZipUtil.zip(Config.gameLogFile + fileName, Config.gameLogFile + fileName + ".zip",
                new ZipCacllback() {
                    @Override
                    public void zipCall() {
                        Intent intent = new Intent(instance, UploadLogService.class);
                        intent.putExtra("fileName", fileName);
                        instance.startService(intent);
                    }
                }, Config.zipPassword);
    }
}
