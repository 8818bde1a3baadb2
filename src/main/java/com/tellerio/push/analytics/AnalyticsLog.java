/*
 * Writes analytics messages to the Android log under one tag; debug messages appear only after
 * setDebugEnabled(true), while errors are always logged.
 */
package com.tellerio.push.analytics;

import android.util.Log;

public final class AnalyticsLog {
    private static boolean debugEnabled = false;
    public static void setDebugEnabled(boolean enabled){
        debugEnabled = enabled;
    }

    public static void logDebug(String msg){
        if (debugEnabled) {
            Log.d("Analytics4Push", msg);
        }
    }

    public static void logError(String msg){
        Log.e("Analytics4Push", msg);
    }
}
