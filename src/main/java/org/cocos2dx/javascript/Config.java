package org.cocos2dx.javascript;

public class Config {

    public static String deviceId;

    /**
     * The game's log folder, ending in a separator.
     */
    public static String gameLogFile;

    /**
     * The name of the log that is being uploaded, without ".zip".
     */
    public static String fileName;

    public static String zipPassword = "YOUR_LOG_ZIP_PASSWORD";
}
