// Stand-in for the channel framework's log helper: hands each line on to android.util.Log under one tag.
package com.ijunhai.sdk.common.util;

public class Log {

    private static final String TAG = "ChannelSDK";

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
