/*
 * Holds helpers that the other tests reuse and one test of AppActivity's start. start resets
 * WXApiManager's singleton and sets ANDROID_ID before building the activity, since onCreate reads
 * both. scripts reads back the messages logged under the tag Cocos2dxJavascriptJavaBridge, which
 * these tests treat as the scripts the game received, and script builds the exact text
 * dispathEvent produces for comparison.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.provider.Settings;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** The scripts that the game's JavaScript would have received, in order. */
    public static List<String> scripts() {
        List<String> scripts = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    /** The script through which the game receives an event with its JSON. */
    public static String script(String eventName, String json) {
        // The event name is quoted the way Gson writes a plain string; names with quotes or
        // escapes would not match.
        return "cc.eventManager.dispatchCustomEvent(\"" + eventName + "\"," + json + ");";
    }

    /** Starts the program as Android would, in a new process. */
    public static AppActivity start() {
        // Cleared so onCreate's getInstance call builds a new manager, as in a new process.
        WXApiManager.sWxApiMgr = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-1");
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void startSetsStateAndEventsReachTheGame() {
        AppActivity activity = start();
        assertSame(activity, AppActivity.instance);
        assertNotNull(AppActivity.info);
        assertNotNull(WXApiManager.m_wechatApi);
        assertEquals("device-1", Config.deviceId);
        // In this host the Cocos2dx writable path is the files directory, so the log folder lands
        // inside it.
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/gamelog/", Config.gameLogFile);

        HashMap<String, String> map = new HashMap<>();
        map.put("status", "0");
        activity.dispathEvent("SOME_EVENT", map);
        // The null orderId and productId are left out of the JSON, and keys follow HashMap order,
        // so msg comes before status.
        activity.dispatchPayEvent(-2, "购买失败", null, null);
        assertEquals(List.of(script("SOME_EVENT", "{\"status\":\"0\"}"),
                script("PAY_EVENT", "{\"msg\":\"购买失败\",\"status\":\"-2\"}")), scripts());
    }
}
