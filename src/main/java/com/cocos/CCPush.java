/*
 * Static entry point for apps: init hands the push proxy the debug flag current at call time, so
 * setDebugMode must run before init for that start request to carry it.
 */
package com.cocos;

import android.content.Context;

import com.cocos.push.client.CCPushProxy;
import com.cocos.push.service.manager.Logger;
import com.tellerio.push.analytics.AnalyticsLog;

/**
 * 推送 SDK 入口
 */
public final class CCPush {

    /** 启动推送 */
    public static void init(Context context) {
        CCPushProxy.startPush(context, Logger.isDebug());
    }

    public static void setDebugMode(boolean debug) {
        Logger.setDebug(debug);
        AnalyticsLog.setDebugEnabled(debug);
    }

    public static String getSDKVersion() {
        return CCPushProxy.getSdkVersion();
    }
}
