/*
 * Uploads stored analytics events and message feedback reports on one lazily created single-thread
 * executor, so queued uploads run one after another. eventIdle and feedbackIdle guard each kind of
 * upload: a call is skipped while the previous upload of that kind is still queued or running.
 * Each flag becomes true again only when the worker posts message 18 or 19 to the handler. Events
 * are read from EventDao, joined by EventRecorder.joinEvents and posted zipped. Feedbacks come
 * from FeedbackDao as msgId/content pairs and are posted one at a time as JSON.
 */
package com.tellerio.push.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cocos.push.service.PushMethod;
import com.tellerio.push.message.FeedbackDao;
import com.tellerio.push.message.PushPayload;
import com.tellerio.push.http.PushResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件上传器
 */
public final class EventUploader {

    private static ExecutorService executor;

    /**
     * The executor is created on first use and then reused, so tasks run in the order they were
     * submitted.
     */
    private static void execute(Runnable command) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(command);
    }

    private static boolean eventIdle = true;
    private static boolean feedbackIdle = true;

    /**
     * The address is the url_analytics value from the asset configuration.txt. A missing file,
     * text that is not JSON, or an empty value all fall back to the built-in default address.
     * Lines are joined with no separator before parsing.
     */
    private static String readAnalyticsUrl(Context context) {
        String returnUrl = null;
        try (InputStream input = context.getAssets().open("configuration.txt")) {
            InputStreamReader inputStreamReader = new InputStreamReader(input, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer("");
            String str = "";
            while((str = reader.readLine()) != null) {
                sb.append(str);
            }
            AnalyticsLog.logDebug("read url:" + sb.toString());
            returnUrl = parseUrlAnalytics(sb.toString());

            if (TextUtils.isEmpty(returnUrl)) {
                returnUrl = "https://t.pushhub.example/p";
            }
        } catch (IOException e) {
            returnUrl = "https://t.pushhub.example/p";
        }

        if (TextUtils.isEmpty(returnUrl)) {
            returnUrl = "https://t.pushhub.example/p";
        }
        return returnUrl;
    }

    /**
     * Returns "", not null, when the text is empty, is not a JSON object, or has no url_analytics
     * key.
     */
    private static String parseUrlAnalytics(String jsonString) {
        String urlAnalytics = "";
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if(jsonObject.has("url_analytics")) {
                    urlAnalytics = jsonObject.optString("url_analytics");
                }
            } catch (JSONException ignored) {
                // ignored
            }
        }
        return urlAnalytics;
    }


    /**
     * Skipped when the network is unavailable or an event upload is pending. eventIdle is cleared
     * on the calling thread before the task is queued, so a second call made in the meantime does
     * nothing.
     */
    static void uploadEvents(final Context context) {
        if (PushMethod.isNetworkAvailable(context) && eventIdle) {
            eventIdle = false;
            execute(new Runnable() {
                @Override
                public void run() {
                    List<String> records = EventDao.getInstance().getPendingEvents(context);
                    if (records != null && records.size() > 0) {
                        String content_event = EventRecorder.joinEvents(records);
                        String analyticsUrl =  readAnalyticsUrl(context);
                        AnalyticsLog.logDebug("Upload url:" + analyticsUrl);
                        PushResult tempResult = PushMethod.postWithZip(analyticsUrl, content_event, "");

                        if (tempResult.isSuccess()) {
                            AnalyticsLog.logDebug("Upload event sucess.");
                            // On success the uploaded rows are deleted; on failure
                            // EventDao.releaseUploading is called instead and nothing is deleted.
                            EventDao.getInstance().deleteUploaded(context, true);
                        } else {
                            AnalyticsLog.logDebug("Upload event error. " + tempResult.getError().getCode());
                            EventDao.getInstance().releaseUploading(context);
                        }
                    }
                    // Posted whether or not there were records and whether or not the post
                    // succeeded, so the next call is no longer blocked by eventIdle.
                    handler.sendEmptyMessage(18);
                }
            });
        }
    }

    public static void uploadFeedbacks(final Context context) {
        if (PushMethod.isNetworkAvailable(context) && feedbackIdle) {
            feedbackIdle = false;
            execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> markedRecords = FeedbackDao.getInstance().getMarkedFeedbacks(context);
                    if (markedRecords == null || markedRecords.size() == 0) {
                        handler.sendEmptyMessage(19);
                        return;
                    }

                    // The list alternates msgId and content, so pair i sits at 2i and 2i+1; a list
                    // of four entries gives two reports.
                    int recordLength = markedRecords.size() / 2;
                    for (int i = 0; i < recordLength; i++) {
                        String msgId = markedRecords.get(2 * i);
                        // addTimeNow stamps the current seconds into the JSON. A null content
                        // yields null, so that pair is skipped and its row is kept.
                        String report = PushPayload.addTimeNow(markedRecords.get(2 * i + 1));
                        if (!TextUtils.isEmpty(report)) {
                            PushResult tempResult = PushMethod.postJson("https://push.intf.pushhub.example/api/push_gather", report, "");

                            if (tempResult.isSuccess()) {
                                AnalyticsLog.logDebug("Upload feedback sucess.");

                                // Only a successful post deletes the row; failed rows stay at
                                // status 1 and are posted again on a later call unless they are
                                // removed as expired.
                                FeedbackDao.getInstance().deleteFeedback(context, msgId);
                            } else {
                                AnalyticsLog.logDebug("Upload feedback error.msgId:" + msgId + "..code:" + tempResult.getError().getCode());
                            }
                        }
                    }
                    handler.sendEmptyMessage(19);
                }
            });
        }
    }

    /**
     * Resets the guard that matches the message code, 18 for events and 19 for feedbacks, so the
     * flags are set back on the handler's thread rather than in the worker.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 18) {
                eventIdle = true;
            } else if (msg.what == 19) {
                feedbackIdle = true;
            }
        }
    };
}
