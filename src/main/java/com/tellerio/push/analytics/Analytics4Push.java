/*
 * Records an event by id with no extra data. An IllegalArgumentException from the recorder is
 * logged and swallowed, while other exceptions reach the caller.
 */
package com.tellerio.push.analytics;

import android.content.Context;

/**
 * 推送统计入口：记录事件并上传
 */
public final class Analytics4Push {

    public static void executeAnalytics(Context context, String eventId) {
        try {
            EventRecorder.recordEvent(context, eventId, null);
        } catch (IllegalArgumentException e) {
            AnalyticsLog.logError("record event failed. " + e.getMessage());
        }
    }
}
