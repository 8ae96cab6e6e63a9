package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Cocos2d-x engine's activity, a host that is not rebuilt here: there is no GL
 * view and no GL thread, so runOnGLThread runs the task at once on the calling thread.
 */
public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sWritablePath = getFilesDir().getAbsolutePath();
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
