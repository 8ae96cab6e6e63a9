package org.cocos2dx.javascript;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start in its host: Robolectric launches AppActivity as Android would, and the
 * log goes to standard output. Not a test: run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // The device's id, as a device has one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f2d9c0e41a7b3c8");
        Robolectric.buildActivity(AppActivity.class).setup();
        System.out.println("AppActivity started: instance=" + AppActivity.instance
                + " deviceId=" + Config.deviceId + " gameLogFile=" + Config.gameLogFile
                + " WeChat installed=" + WXApiManager.isWXAppInstalled());
    }
}
