/*
 * Static wrappers that forward analytics to the Umeng SDK: events through MobclickAgent with the
 * application context, level start, finish and fail through UMGameAgent, and profile sign-in or
 * sign-off.
 */
package org.cocos2dx.javascript;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

public class UMAnalysis {


    /**
     * 统计事件
     */
    public static void postEvent(String name){
        MobclickAgent.onEvent(MyApplication.context, name);

    }

    public static void startLevel(String name){
        UMGameAgent.startLevel(name);
    }

    public static void finishLevel(String name){
        UMGameAgent.finishLevel(name);
    }

    public static void failLevel(String name){
        UMGameAgent.failLevel(name);
    }

    public static void signIn(String userId,String provider){
        // The SDK receives the arguments in swapped order, provider first and then userId.
        MobclickAgent.onProfileSignIn(provider,userId);
    }

    public static void signOut(String userId,String provider){
        // Neither argument is passed on, because the sign-off call takes none.
        MobclickAgent.onProfileSignOff();
    }



}
