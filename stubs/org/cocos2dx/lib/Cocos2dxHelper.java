package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's helper, a host that is not rebuilt here. The writable path
 * is the app's files folder, set when Cocos2dxActivity is created.
 */
public class Cocos2dxHelper {
    static String sWritablePath;

    public static String getCocos2dxWritablePath() {
        return sWritablePath;
    }
}
