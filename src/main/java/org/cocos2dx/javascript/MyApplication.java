package org.cocos2dx.javascript;

import android.app.Application;
import android.content.Context;

import com.umeng.analytics.game.UMGameAgent;

public class MyApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The SDK reads its app key from the manifest's meta-data UMENG_APPKEY; the level calls
        // need this init first.
        UMGameAgent.init(context);
    }
}
