package org.cocos2dx.javascript;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.umeng.analytics.MobclickAgent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Umeng's server is not here. In debug mode the real SDK logs each envelope that it keeps for
 * upload, and the test reads those.
 */
@RunWith(RobolectricTestRunner.class)
public class UMAnalysisTest {

    @Test
    public void eventsLevelsAndSignInAreRecordedForUpload() throws Exception {
        MobclickAgent.setDebugMode(true);
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        UMAnalysis.postEvent("open_shop");
        UMAnalysis.startLevel("level-1");
        Thread.sleep(20); // the SDK drops a level that lasted 0 ms
        UMAnalysis.finishLevel("level-1");
        UMAnalysis.startLevel("level-2");
        Thread.sleep(20);
        UMAnalysis.failLevel("level-2");
        UMAnalysis.signIn("user-9", "WX");
        app.pause(); // ends the session, which the SDK then packs for upload

        String envelopes = envelopes("ekv");
        assertTrue(envelopes, envelopes.contains("{\"id\":\"open_shop\""));
        assertTrue(envelopes, envelopes.contains("\"level\":\"level-1\",\"status\":1}"));
        assertTrue(envelopes, envelopes.contains("\"level\":\"level-2\",\"status\":-1}"));
        assertFalse(envelopes, envelopes.contains("active_user"));

        // Signing out packs the signed-in user for upload.
        UMAnalysis.signOut("user-9", "WX");
        envelopes = envelopes("active_user");
        assertTrue(envelopes, envelopes.contains("\"active_user\":{\"provider\":\"WX\",\"puid\":\"user-9\"}"));
    }

    /** The envelopes logged so far, once one holds the key or after ten seconds. */
    private static String envelopes(String key) throws InterruptedException {
        String envelopes = "";
        for (int i = 0; i < 100 && !envelopes.contains(key); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            envelopes = "";
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
                envelopes += item.msg.startsWith("{") ? item.msg + "\n" : "";
            }
        }
        return envelopes;
    }
}
