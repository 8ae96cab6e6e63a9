package com.tianying.babybridge.wxapi;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.javascript.WXApiManager;

/**
 * WeChat delivers its responses here (pay results through the alias WXPayEntryActivity).
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXApiManager.getInstance().handleIntent(getIntent());
        finish();
    }
}
