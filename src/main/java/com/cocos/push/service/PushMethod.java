/*
 * Static helpers for a push client service. They read device and app facts from Android system
 * services, preferences and manifest meta-data, post over HTTP with a bounded retry, encode
 * outgoing request bodies keyed by numeric command id, and parse server replies into model
 * objects. An incoming packet enters through handlePushPacket, which calls parseResponse for its
 * id, queues acknowledgements and follow-up requests as ServiceEvents through EventDispatcher, and
 * hands results to apps as broadcasts. A good init reply leads to registerApp, and each app-state
 * reply may call registerApp again while a registered detail is still stored; when none is left,
 * MessageExecutor is marked registered and the next cached package is sent. Shared state lives
 * mostly in other classes: the static receivedIds set on ImageLoader used for deduplication, the
 * CCPushConfig preferences, and one lazily built single-thread executor.
 */
package com.cocos.push.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cocos.MessageType;
import com.cocos.ReceiverType;
import com.cocos.push.service.dao.AppMsgDbHelper;
import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.manager.NetworkState;
import com.cocos.push.service.manager.NotifyIconManager;
import com.cocos.push.service.manager.ScheduledNotifier;
import com.cocos.push.service.manager.TimeSync;
import com.cocos.push.service.manager.DeviceIdProvider;
import com.cocos.push.service.model.AliasMessage;
import com.cocos.push.service.model.AppBrief;
import com.cocos.push.service.model.AppDetail;
import com.cocos.push.service.model.AppInfo;
import com.cocos.push.service.model.AppMsg;
import com.cocos.push.service.model.CommandMessage;
import com.cocos.push.service.model.DeviceIdentity;
import com.cocos.push.service.model.DeviceInfo;
import com.cocos.push.service.model.HeartbeatResponse;
import com.cocos.push.service.model.HttpResult;
import com.cocos.push.service.model.ImReceiveMessage;
import com.cocos.push.service.model.ImSendResult;
import com.cocos.push.service.model.InitResponse;
import com.cocos.push.service.model.PushMessage;
import com.cocos.push.service.model.RequestInfo;
import com.cocos.push.service.model.ReportResponse;
import com.cocos.push.service.model.StrategyConfig;
import com.cocos.push.service.model.TagsMessage;
import com.tellerio.push.http.PushResult;
import com.tellerio.push.message.FeedbackDao;
import com.tellerio.push.message.PushPayload;
import com.tellerio.push.analytics.EventUploader;
import com.tellerio.push.analytics.AnalyticsLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly everything here is static; an instance is only the holder that parseImMessage returns,
 * carrying the content and sender of an incoming im message.
 */
public class PushMethod {

    /**
     * Set from the im object's msg_content key by parseImMessage; an empty string when the key is
     * absent.
     */
    private String msgContent;

    /**
     * Set from the im object's sender key by parseImMessage; an empty string when the key is
     * absent.
     */
    private String sender;

    /**
     * Created on first use by getExecutor and never shut down in this class; it has a single
     * worker thread, so queued tasks run one at a time in the order they were submitted.
     */
    private static ExecutorService executor;

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * The method is synchronized, so two threads making the first call at once cannot each create
     * and keep their own executor.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

    /**
     * The task is queued, not run at once; because the executor has one thread, a slow task delays
     * every task queued after it.
     */
    public static void runInBackground(Runnable task) {
        getExecutor().execute(task);
    }



    /**
     * Arms a one-shot RTC_WAKEUP alarm that broadcasts the UPDATE action, with timerCode as an
     * extra, delay milliseconds from now. timerCode is also the PendingIntent request code, so
     * each code owns one alarm slot. For example, calling twice with code 2 and delay 60000 leaves
     * a single alarm set for one minute after the second call.
     */
    public static void scheduleAlarm(Context context, int timerCode, long delay) {
        if (null != context) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.cocos.push.service.action.UPDATE");
            intent.putExtra("timerCode", timerCode);
            // FLAG_UPDATE_CURRENT reuses the PendingIntent already held for this request code and
            // replaces its extras with the ones on this intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, timerCode,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Any alarm still pending for this code is cleared before the new trigger time is set.
            am.cancel(pendingIntent);

            // The trigger is wall-clock time plus delay, which matches the RTC_WAKEUP clock used
            // in set below.
            long nextTime = Calendar.getInstance().getTimeInMillis() + delay;
            am.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);

        } else {
            // Without a context no alarm can be built, so the call only logs a warning with the
            // code that was asked for.
            Logger.warn("CCAlarmManager.createAnAlarmMessage: context is null. timerCode=" + timerCode);
        }
    }

    /**
     * Returns true only when there is an active network and it reports itself available; a null
     * active network gives false. appContext must not be null.
     */
    public static boolean isNetworkAvailable(Context appContext) {
        ConnectivityManager connectivity = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            if (info.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The persisted config (appId and channel) lives in the private CCPushConfig preferences file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context
                .getSharedPreferences("CCPushConfig", Context.MODE_PRIVATE);
    }

    /**
     * commit writes synchronously, so both values are on disk when this returns. getAppId and
     * getChannel read these keys first and use manifest meta-data only when the stored value is
     * empty.
     */
    public static void saveAppConfig(Context context, String appId, String cid) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("appId", appId);
        editor.putString("channel", cid);
        editor.commit();
    }

    /**
     * The transfer thread is stopped first. refreshRegistration then drops the socket and cancels
     * the timer alarm, and timer code 1 is armed last, so that the cancel runs before the new
     * alarm is set.
     */
    public static void initPush() {
        // stop transfer
        ConnectionManager.stopTransThread();

        refreshRegistration();

        reportStatus(1);
    }

    /**
     * Shared by initPush and resetState: the socket is reported as disconnected and the
     * TimerManager alarm is cancelled.
     */
    private static void refreshRegistration() {

        CCPushService.onSocketDisconnect();

        TimerManager.getInstance(CCPushService.appContext).cancelAlarm();
    }

    /**
     * Passes the code to TimerManager. In this class, handlePushPacket uses 2 after a good init
     * reply and 4 after a failed one, and registerApp uses 3 when it cannot send.
     */
    public static void reportStatus(int timerCode) {
        TimerManager.getInstance(CCPushService.appContext).setTaskAlarm(timerCode);
    }

    /**
     * Makes one POST with the body sent as text/xml and 30 second connect and read timeouts. The
     * for loop runs only once, because every path ends in break. On status 200 the body text is
     * stored and success is set. Any other status leaves success false and no error code. An
     * unknown host gives code 1004, a read or connect timeout gives 1001, and any other exception
     * leaves the code unset.
     */
    public static HttpResult postText(String strUrl, String param) {
        HttpResult result = new HttpResult();
        HttpClient client = null;
        HttpParams httpParams;

        for (; ; ) {
            try {
                client = new DefaultHttpClient();
                httpParams = client
                        .getParams();

                HttpConnectionParams.setSoTimeout(
                        httpParams, 30000);
                HttpConnectionParams.setConnectionTimeout(
                        httpParams, 30000);
                HttpPost post = new HttpPost(strUrl);
                post.addHeader("Content-Type", "text/xml");

                // StringEntity built from a String alone encodes it with the library's default
                // charset, not an explicit one.
                HttpEntity entity = new StringEntity(param);
                post.setEntity(entity);

                HttpResponse response = client.execute(post);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entityResponse = response.getEntity();
                    result.setBody(EntityUtils.toString(entityResponse));
                    result.setSuccess(true);
                }
                break;
            } catch (UnknownHostException unknownHostException) {
                result.setErrorCode(1004);
                break;
            } catch (SocketTimeoutException se) {
                result.setErrorCode(1001);
                break;
            } catch (ConnectTimeoutException ce) {
                result.setErrorCode(1001);
                break;
            } catch (Exception e) {
                break;
            } finally {
                // The finally block runs on every exit, including each break, so the connection
                // manager is shut down once per call; errors during shutdown are ignored.
                if (client != null) {
                    try {
                        client.getConnectionManager().shutdown();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return result;

    }


    /**
     * Same single-pass structure, result rules and error mapping as postText, but for a GET with
     * 40 second connect and read timeouts.
     */
    public static HttpResult httpGet(String requestUrl) {
        HttpResult result = new HttpResult();
        HttpClient client = null;
        for (;;) {
            try {
                client = new DefaultHttpClient();
                HttpGet get = new HttpGet(requestUrl);

                HttpParams httpParams = client.getParams();
                HttpConnectionParams.setSoTimeout(
                        httpParams, 40 * 1000);
                HttpConnectionParams.setConnectionTimeout(
                        httpParams, 40 * 1000);

                HttpResponse response = client.execute(get);

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entityResponse = response
                            .getEntity();
                    result.setBody(EntityUtils
                            .toString(entityResponse));
                    result.setSuccess(true);
                }
                break;
            } catch (UnknownHostException unknownHostException) {
                result.setErrorCode(1004);
                break;
            } catch (SocketTimeoutException se) {
                result.setErrorCode(1001);
                break;
            } catch (ConnectTimeoutException ce) {
                result.setErrorCode(1001);
                break;
            } catch (Exception e) {
                break;
            } finally {
                if (client != null) {
                    try {
                        client.getConnectionManager().shutdown();
                    } catch (Exception e) {

                    }
                }
            }
        }

        return result;
    }

    /**
     * Deflates the input with the default compression level and returns the compressed array.
     * Output is drained in 1024-byte chunks until the deflater reports finished. If the loop
     * throws, the input array itself is returned uncompressed. bytes must not be null.
     */
    @SuppressWarnings("deprecation")
    public static byte[] compress(byte[] bytes) {
        byte[] rtnbuf = bytes;
        Deflater deflater = new Deflater();
        deflater.reset();
        deflater.setInput(bytes);
        // finish marks the end of input, so deflate keeps producing output, including the trailer,
        // until finished turns true.
        deflater.finish();
        // The initial capacity is the input length; the stream grows if the output turns out
        // larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
        try {
            byte[] buf = new byte[1024];
            while (!deflater.finished()) {
                int i = deflater.deflate(buf);
                bos.write(buf, 0, i);
            }
            rtnbuf = bos.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
            }
        }
        // end releases the deflater's native memory; it runs after the try block whether or not
        // the loop threw.
        deflater.end();
        return rtnbuf;
    }


    /**
     * Delegates to the DeviceIdProvider singleton; this is the dvid that buildDeviceIdentity
     * sends.
     */
    public static String getUniqueId(Context context) {
        return DeviceIdProvider.getInstance().getId(context);
    }

    /**
     * Any exception gives an empty string; a null returned by the settings provider is passed on
     * as null.
     */
    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Height comes first, then width, in pixels and separated by a comma; a display 1080 wide and
     * 1920 high gives "1920,1080".
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return new StringBuilder(String.valueOf(dm.heightPixels)).append(",")
                .append(String.valueOf(dm.widthPixels)).toString();
    }

    /**
     * Country code of the current configuration locale, or an empty string if reading it throws.
     */
    public static String getCountry(Context context) {
        String country = "";
        try {
            country = context.getResources().getConfiguration().locale
                    .getCountry();
        } catch (Exception e) {
        }
        return country;
    }

    /**
     * Language code of the current configuration locale, or an empty string if reading it throws.
     */
    public static String getLanguage(Context context) {
        String lang = "";
        try {
            lang = context.getResources().getConfiguration().locale
                    .getLanguage();
        } catch (Exception e) {
        }
        return lang;
    }

    /**
     * The wifi MAC is read only when ACCESS_WIFI_STATE is granted. A missing permission, a null
     * connection info, a null address or any exception all give an empty string.
     */
    public static String getMacAddress(Context context) {
        String macAdress = "";
        try {
            if (PackageManager.PERMISSION_GRANTED == context
                    .checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE")) {
                WifiManager wifi = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    macAdress = info.getMacAddress();
                }
            }
        } catch (Exception e) {
        }
        if (macAdress == null) {
            macAdress = "";
        }
        return macAdress;
    }


    /**
     * An exception or a missing telephony service gives an empty string, but a null from
     * getSubscriberId is returned as null.
     */
    public static String getSubscriberId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return telephonyManager.getSubscriberId();
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Posts param deflated by compress as a raw byte body, with an optional signature header, and
     * makes at most two attempts. Status 200 or 212 sets success. Any other status counts as an
     * attempt and retries at once; after the second it stops with no error code. An exception
     * counts as an attempt and waits 4 seconds before the second try. On the second failure, an
     * unknown host maps to 1004 and timeouts to 1001. sign must not be null; an empty sign sends
     * no header.
     */
    @SuppressWarnings("deprecation")
    public static PushResult postWithZip(String strUrl, String param, String sign) {
        int maxRetryTimes = 2;
        PushResult result = new PushResult();
        HttpResponse response = null;
        HttpClient httpClient = null;
        HttpPost httpPost = null;
        int retryTimes = 0;
        for (; ; ) {
            try {
                httpClient = createHttpClient();
                httpPost = new HttpPost(strUrl);
                // A null or empty param sends a POST with no body at all.
                if (param != null && param.length() > 0) {
                    byte[] data = compress(param.getBytes("UTF-8"));
                    ByteArrayEntity reqEntity = new ByteArrayEntity(data);
                    httpPost.setEntity(reqEntity);
                }
                if (sign.length() > 0) {
                    httpPost.addHeader("MJANALYTICS_SIGNATURE", sign);
                }
                response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    // The body is read and discarded; only the status code decides the result.
                    EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    result.setSuccess(true);
                    break;
                } else if (statusCode == 212) {
                    EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    result.setSuccess(true);
                    break;
                }
                // a failed status is retried at once, without waiting
                retryTimes++;
                // With maxRetryTimes 2, a first bad status makes retryTimes 1 and the loop goes
                // round again; a second makes it 2 and the loop ends with success still false.
                if (retryTimes >= maxRetryTimes) {
                    break;
                }
            } catch (Exception e) {

                retryTimes++;
                // Only the first failure sleeps before retrying; the second failure maps the
                // exception to an error code and ends the loop.
                if (retryTimes < maxRetryTimes) {
                    try {
                        Thread.sleep(1000 * 4);
                    } catch (InterruptedException ie) {

                    }
                } else {
                    if (e instanceof UnknownHostException) {
                        result.setErrorCode(1004);
                    } else if (e instanceof SocketTimeoutException) {
                        result.setErrorCode(1001);
                    } else if (e instanceof ConnectTimeoutException) {
                        result.setErrorCode(1001);
                    }
                    break;
                }
            } finally {

                // Each attempt builds a fresh client through createHttpClient and shuts it down
                // here, so a retry does not reuse the earlier attempt's connections.
                if (httpClient != null) {
                    try {
                        httpClient.getConnectionManager().shutdown();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same two-attempt scheme, success statuses and error mapping as postWithZip. The difference
     * is that data is sent uncompressed as a UTF-8 string entity, and the pause after a first
     * exception is 2 seconds instead of 4.
     */
    public static PushResult postJson(String strUrl, String data, String sign) {
        int maxRetryTimes = 2;
        PushResult result = new PushResult();
        HttpResponse response = null;
        HttpClient httpClient = null;
        HttpPost httpPost = null;
        int retryTimes = 0;
        for (; ; ) {
            try {
                httpClient = createHttpClient();
                httpPost = new HttpPost(strUrl);
                if (data != null && data.length() > 0) {
                    StringEntity entity = new StringEntity(data, "UTF-8");
                    httpPost.setEntity(entity);
                }
                if (sign.length() > 0) {
                    httpPost.addHeader("MJANALYTICS_SIGNATURE", sign);
                }
                response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    result.setSuccess(true);
                    break;
                } else if (statusCode == 212) {
                    EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    result.setSuccess(true);
                    break;
                }
                // a failed status is retried at once, without waiting
                retryTimes++;
                if (retryTimes >= maxRetryTimes) {
                    break;
                }
            } catch (Exception e) {

                retryTimes++;
                if (retryTimes < maxRetryTimes) {
                    try {
                        Thread.sleep(1000 * 2);
                    } catch (InterruptedException ie) {

                    }
                } else {
                    if (e instanceof UnknownHostException) {
                        result.setErrorCode(1004);
                    } else if (e instanceof SocketTimeoutException) {
                        result.setErrorCode(1001);
                    } else if (e instanceof ConnectTimeoutException) {
                        result.setErrorCode(1001);
                    }
                    break;
                }
            } finally {

                if (httpClient != null) {
                    try {
                        httpClient.getConnectionManager().shutdown();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sets 30 second connect and read timeouts and turns on TCP no-delay. Only the two retrying
     * posts use this; postText and httpGet set their timeouts on a default client instead.
     */
    private static HttpClient createHttpClient() {
        BasicHttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setSoTimeout(
                httpParams, 30000);
        HttpConnectionParams.setConnectionTimeout(
                httpParams, 30000);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        return new DefaultHttpClient(httpParams);
    }

    /**
     * A null or empty map gives "{}". A key whose value JSONObject rejects with a JSONException,
     * such as a NaN double, is skipped, and the rest of the map is still written.
     */
    public static String mapToJson(Map<String, Object> map) {
        if (map == null || map.size() == 0) {
            return "{}";
        }
        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {

            try {
                json.put(key, map.get(key));
            } catch (JSONException e) {
            }
        }
        return json.toString();

    }

    /**
     * The package name is read back through PackageManager; an empty string is returned if the
     * lookup throws.
     */
    public static String getPackageName(Context context) {
        String pkgName = "";
        try {
            pkgName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).packageName;
        } catch (Exception e) {
        }
        return pkgName;
    }

    /**
     * versionName of this package, or an empty string when the lookup throws; a manifest with no
     * versionName gives null.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Adds click details (the confirm flag and openApp) to the feedback record saved for msgId,
     * then starts an upload of the stored feedbacks. handlePushPacket saves the record with
     * saveFeedback when the push arrives. If no record is found, only an error is logged, but the
     * upload still runs. An empty msgId only logs an error.
     */
    public static void sendClickFeedback(Context context, String msgId, boolean confirm, String openApp) {
        if (!TextUtils.isEmpty(msgId)) {

            AnalyticsLog.logDebug("MJPushFeedback.onClickNotification msgId is : " + msgId);
            FeedbackDao pushFeedbackDao = FeedbackDao.getInstance();
            String payload = pushFeedbackDao.getFeedbackContent(context, msgId);

            // 如果数据库中存在，更新数据。
            if (!TextUtils.isEmpty(payload)) {
                // fillOpenInfo returns a new payload string with the click information merged in,
                // and that string replaces the stored record for the same msgId.
                String newPayload = PushPayload.fillOpenInfo(payload, confirm, openApp);
                FeedbackDao.getInstance().updateFeedback(context, msgId, newPayload);
            }
            else {
                AnalyticsLog.logError("MJPushFeedback.onClickNotification msgId is recorded but not insert success");
            }

            EventUploader.uploadFeedbacks(context);

        } else {
            AnalyticsLog.logError("MJPushFeedback.onClickNotification msgId is empty");
        }
    }

    public static String getOsVersion() {

        String version = "";
        try {
            version = android.os.Build.VERSION.RELEASE;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Reads the os.version system property, which on Android holds the kernel version; an empty
     * string is returned when the property is unset.
     */
    public static String getKernelVersion() {
        String version = System.getProperty("os.version");
        return version == null ? "" : version;
    }

    /**
     * The board hardware name from Build, returned as is with no fallback.
     */
    public static String getCpuInfo() {
        return Build.HARDWARE;
    }

    public static String getDeviceModel() {
        String model = "";
        try {
            model = android.os.Build.MODEL;
        } catch (Exception e) {
        }
        return model;
    }

    /**
     * Broadcasts the given action to the message's target package only, because setPackage
     * restricts delivery. The intent carries title, text, ids, the click URL and confirm flag,
     * alert flags, an optional icon URL, custom params and the open-app target. The receiver in
     * that package builds the notification from these extras.
     */
    public static void sendNotificationBroadcast(Context context, String action, PushMessage msg) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("is_local_timer", false);
        intent.setPackage(msg.getPkg());
        intent.putExtra("notify_title", msg.getTitle());
        intent.putExtra("notify_text", msg.getText());
        intent.putExtra("package", msg.getPkg());
        intent.putExtra("notify_Appid", msg.getAppid());
        intent.putExtra("notify_Msgid", msg.getMsgid());
        intent.putExtra("notify_on_click_open_url", msg.getUrl());
        intent.putExtra("notify_on_click_confirm", msg.getConfirm());


        ScheduledNotifier scheduledNotifier = ScheduledNotifier.getInstance(context);
        // When ScheduledNotifier says the package is inside its window, the alert is forced to
        // custom with sound and vibration off, whatever the message asked for. Outside the window,
        // the message's own alert settings pass through unchanged.
        if (scheduledNotifier.isWithinWindow(msg.getPkg())) {
            intent.putExtra("notify_custom_alert", true);
            intent.putExtra("notify_alert_sound", false);
            intent.putExtra("notify_alert_vibrate", false);
        } else {
            intent.putExtra("notify_custom_alert", msg.getCustomAlert());
            intent.putExtra("notify_alert_sound", msg.getSound());
            intent.putExtra("notify_alert_vibrate", msg.getVibrate());
        }

        intent.putExtra("notify_alert_delete", msg.getDelete());

        String icon = msg.getIcon();
        if (!TextUtils.isEmpty(icon)) {
            // The icon extra is added only for a non-empty URL, so a receiver can tell from its
            // absence that no custom icon was given.
            intent.putExtra("notifyCustomIconUrl", icon);
        }

        intent.putExtra("notify_custom_params", msg.getParams().toString());
        intent.putExtra("notify_open_app", msg.getOpenApp());
        context.sendBroadcast(intent);
    }

    /**
     * Builds a push message reply: appid, pkg, an empty context, and a msg object whose content
     * holds empty title and msg plus the message's appmsg. object must be a PushMessage. If the
     * cast fails, the exception is swallowed before anything is put, and "{}" is returned.
     */
    public static String buildResponse(int cmdID, Object object) {
        JSONObject jObject = new JSONObject();
        try {
            PushMessage msg = (PushMessage) object;

            jObject.put("appid", msg.getAppid());
            jObject.put("pkg", msg.getPkg());
            jObject.put("context", "");

            JSONObject jMsg = new JSONObject();
            jMsg.put("msgid", msg.getMsgid());

            JSONObject jContent = new JSONObject();
            jContent.put("title", "");
            jContent.put("msg", "");

            jContent.put("appmsg", msg.getAppMsg());

            jMsg.put("content", jContent);

            jObject.put("msg", jMsg);
        } catch (Exception e) {

        }
        return jObject.toString();

    }

    /**
     * Generic result broadcast carrying a flag, an error code, a message or command id and the raw
     * body. A null packageName leaves the intent implicit, so every receiver registered for the
     * action gets it; otherwise only that package does.
     */
    public static void sendResultBroadcast(Context context, String action, int sendFlag, int errorCode, int msgId, String packageBody, String packageName) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("send_flag", sendFlag);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("package_body", packageBody);
        if (packageName != null)
            intent.setPackage(packageName);
        context.sendBroadcast(intent);
    }

    /**
     * Sends a result broadcast for the silent-time setting. It is always restricted to packageName
     * and carries the silentTimeOperateType extra.
     */
    public static void sendSilentBroadcast(Context context, String action, int sendFlag, int errorCode, int msgId, String packageBody, String packageName, int silentTimeType) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("send_flag", 1);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("msg_id", 602);
        intent.putExtra("package_body", packageBody);
        intent.putExtra("silentTimeOperateType", silentTimeType);
        intent.setPackage(packageName);
        context.sendBroadcast(intent);
    }

    /**
     * Wraps getAppId so that any failure, such as a null context, gives an empty string and a
     * warning instead of an exception.
     */
    public static String getAppIdOrEmpty(Context context) {
        try {
            return getAppId(context);
        } catch (Exception e) {

            Logger.warn("CCCommMethod.getAppId null");
            return "";

        }
    }

    /**
     * The stored appId wins. When it is empty or was never saved, the cocos_aid manifest meta-data
     * is read, which is itself empty if absent. Exceptions from the preferences read propagate
     * from here; getAppIdOrEmpty catches them.
     */
    public static String getAppId(Context context) {
        SharedPreferences pref = getPrefs(context);
        String out = pref.getString("appId", "");
        if (TextUtils.equals(out, "")) {

            out = readMetaData(context, "cocos_aid");

        }
        return out;
    }

    /**
     * Reads only the manifest value, without the stored appId that getAppId prefers.
     */
    public static String getAidFromMeta(Context context) {
        return readMetaData(context, "cocos_aid");
    }

    /**
     * Same lookup order as getAppId, using the channel key and cocos_cid meta-data, but this
     * method catches its own exceptions and returns an empty string.
     */
    public static String getChannel(Context context) {
        String out;
        try {
            SharedPreferences pref = getPrefs(context);
            out = pref.getString("channel", "");
            if (TextUtils.equals(out, "")) {

                out = readMetaData(context, "cocos_cid");

            }
        } catch (Exception e) {

            Logger.warn("CCCommMethod.getChannel null");
            out = "";

        }
        return out;
    }

    /**
     * Reads only the manifest channel value, without the stored channel that getChannel prefers.
     */
    public static String getCidFromMeta(Context context) {
        return readMetaData(context, "cocos_cid");
    }

    /**
     * Maps the leading digits of the subscriber id to a short code. Prefixes 46000, 46002 and
     * 46007 give "1", 46001 gives "2" and 46003 gives "3". For example, an id starting 46003
     * returns "3". Any other prefix, a null id, a missing service or an exception gives an empty
     * string.
     */
    public static String getOperatorCode(Context context) {
        try {
            TelephonyManager tManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = null;
            if (tManager != null) {
                imsi = tManager.getSubscriberId();
            }
            if (imsi != null) {
                if (imsi.startsWith("46002")
                        || imsi.startsWith("46000")
                        || imsi.startsWith("46007")) {

                    return "1";
                } else if (imsi.startsWith("46001")) {

                    return "2";
                } else if (imsi.startsWith("46003")) {

                    return "3";
                }
            }
            return "";
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Build.MANUFACTURER, or an empty string if reading it throws.
     */
    public static String getManufacturer() {
        String out = "";
        try {
            out = Build.MANUFACTURER;
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Looks up key in this application's manifest meta-data bundle and turns any value into text
     * with String.valueOf. Because of that, an integer entry 12345 comes back as "12345". A
     * missing key, a missing bundle or a lookup failure gives an empty string.
     */
    static private String readMetaData(Context context, String key) {
        String strOut = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                Object info = appInfo.metaData.get(key);
                if (info != null) {
                    strOut = String.valueOf(info);
                }
            }
        } catch (Exception e) {

        }

        return strOut;
    }

    /**
     * Accepts 1 to 40 UTF-8 bytes made only of ASCII letters, digits, underscore and the two
     * listed CJK ranges. The byte count, not the character count, is checked. Each CJK character
     * takes 3 bytes, so 13 of them (39 bytes) pass, while 14 (42 bytes) fail even though they are
     * only 14 characters.
     */
    public static boolean isValidAlias(String alias) {
        if (TextUtils.isEmpty(alias)) {
            return false;
        }
        // Length is checked before the pattern, so an over-long string is rejected without running
        // the regex.
        if (getUtf8Length(alias) <= 40) {
            String regEx = "^[a-zA-Z_0-9\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(alias);
            if (m.matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same character rule as isValidAlias but with a 32-byte cap: 32 ASCII characters pass, and 11
     * CJK characters (33 bytes) fail.
     */
    public static boolean isValidTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        if (getUtf8Length(tag) <= 32) {
            String regEx = "^[a-zA-Z_0-9\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(tag);
            if (m.matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the UTF-8 byte count, and 0 for null or empty. The char-count fallback applies only
     * if UTF-8 were unsupported, which the Java platform rules out.
     */
    private static int getUtf8Length(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return 0;
            } else {
                return str.getBytes("UTF-8").length;
            }
        } catch (UnsupportedEncodingException e) {
            return str.length();
        }
    }

    /**
     * True for at most 512 UTF-8 bytes; null or empty counts as 0 and passes.
     */
    public static boolean isWithinLimit(String str) {
        if (getUtf8Length(str) <= 512) {
            return true;
        }

        return false;
    }

    /**
     * Scans every running service for one whose class name equals OLD_CLASSNAME. On the first
     * match it asks to stop the service reached by the coco.push.service action and stops
     * scanning. It returns true whenever the scan finishes, whether or not a match was found, and
     * false only when an exception is thrown.
     */
    public static boolean stopOldPushService(Context context) {
        boolean ret = false;
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            final String OLD_CLASSNAME = "com.coco.push.service.CCPushService";
            List<ActivityManager.RunningServiceInfo> services = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                String serviceName = runningServiceInfo.service.getClassName()
                        .toString();
                if (serviceName.equals(OLD_CLASSNAME)) {
                    // The stop request is an implicit action intent, not the matched component, so
                    // what gets stopped depends on what resolves that action.
                    Intent serviceIntent = new Intent("coco.push.service");
                    context.stopService(serviceIntent);
                    Logger.debug("CCCommMethod.stopOldPushService() old push is running");
                    break;
                }
            }

            ret = true;

        } catch (Exception e) {

            ret = false;

        }
        Logger.debug("CCCommMethod.stopOldPushService() stopService ret=" + ret);
        return ret;
    }

    /**
     * Valid only when time is later than the current wall-clock time, content is non-empty, and
     * both title and content are at most 100 UTF-8 bytes. An empty title counts as 0 bytes and
     * passes. For example, 40 CJK characters of content make 120 bytes and fail.
     */
    public static boolean isValidTimedMessage(long time, String title,
                                              String content) {
        boolean isValid = false;

        long currentTime = new Date().getTime();
        if (time > currentTime) {
            if (!TextUtils.isEmpty(content)) {
                int titleLength = getUtf8Length(title);
                int contentLength = getUtf8Length(content);
                if (titleLength <= 100 && contentLength <= 100) {
                    isValid = true;
                }
            }
        }

        return isValid;
    }

    /**
     * Runs the same stop and refresh steps as initPush, but instead of arming a new alarm it
     * closes the message database, leaving no timer running.
     */
    public static void resetState() {
        // stop transfer
        ConnectionManager.stopTransThread();
        refreshRegistration();
        AppMsgDbHelper.closeDatabase();
    }

    /**
     * Turns a request model into a JSON string, picking fields by command id; object must be the
     * model type for that id. A wrong type or any put failure is swallowed, and the fields written
     * so far are returned. An unknown id gives "{}".
     */
    public static String buildJsonBody(int cmd, Object object) {
        JSONObject jObject = new JSONObject();
        switch (cmd) {
            // init
            case 1001: {
                try {
                    DeviceIdentity deviceIdentityRequest = (DeviceIdentity) object;
                    jObject.put("ckid", deviceIdentityRequest.getCkid());
                    jObject.put("dvid", deviceIdentityRequest.getDvid());
                    jObject.put("ver", deviceIdentityRequest.getVer());
                } catch (Exception ex) {

                }
                break;
            }
            // device report; 2002 also carries the full device details
            case 2002:
            // 2003 sends only dvid, ver, dt and the app list; 2002 also adds the identity, locale,
            // network and hardware fields.
            case 2003: {

                try {
                    DeviceInfo deviceInfo = (DeviceInfo) object;

                    jObject.put("dvid", deviceInfo.getDvid());
                    jObject.put("ver", deviceInfo.getVer());
                    jObject.put("dt", deviceInfo.getDt());
                    if (cmd == 2002) {
                        jObject.put("ckid", deviceInfo.getCkid());
                        jObject.put("osv", deviceInfo.getOsv());
                        jObject.put("dtn", deviceInfo.getDtn());
                        jObject.put("sr", deviceInfo.getSr());
                        jObject.put("cc", deviceInfo.getCc());
                        jObject.put("lang", deviceInfo.getLang());
                        jObject.put("mac", deviceInfo.getMac());
                        jObject.put("imei", deviceInfo.getImei());
                        jObject.put("imsi", deviceInfo.getImsi());
                        jObject.put("brand", deviceInfo.getBrand());
                        jObject.put("sim", deviceInfo.getSim());
                        jObject.put("net", deviceInfo.getNet());
                        jObject.put("adid", deviceInfo.getAdid());
                        jObject.put("platform", deviceInfo.getPlatform());
                        jObject.put("device_model", deviceInfo.getDeviceModel());
                    }
                    List<AppInfo> apps = deviceInfo.getAppList();
                    if (apps != null && apps.size() > 0) {
                        JSONArray jApps = new JSONArray();
                        for (int i = 0; i < apps.size(); i++) {
                            AppInfo appInfo = apps.get(i);
                            JSONObject j = new JSONObject();
                            j.put("appid", appInfo.getAppid());
                            j.put("gamever", appInfo.getGamever());
                            j.put("channel", appInfo.getChannel());
                            j.put("pkg", appInfo.getPkg());

                            jApps.put(j);
                        }
                        jObject.put("applist", jApps);
                    } else {
                        // With org.json, put with a null value removes the key, so a null or empty
                        // app list leaves applist out of the body entirely.
                        jObject.put("applist", null);
                    }
                } catch (Exception ex) {

                }
                break;
            }

            // app state
            case 1003: {

                try {
                    AppDetail appDetail = (AppDetail) object;
                    jObject.put("appid", appDetail.getAppid());
                    jObject.put("pkg", appDetail.getPkg());
                    jObject.put("gamever", appDetail.getGamever());
                    jObject.put("channel", appDetail.getChannel());
                    jObject.put("action", appDetail.getAction());
                } catch (Exception ex) {

                }

                break;
            }

            // alias
            case 1005: {

                try {
                    AppBrief appBrief = (AppBrief) object;
                    jObject.put("appid", appBrief.getAppid());
                    jObject.put("pkg", appBrief.getPkg());
                    // A null alias becomes an empty string so that the alias key is always
                    // present; put with null would drop it.
                    String alias = appBrief.getAlias();
                    if (alias == null) {
                        alias = "";
                    }
                    jObject.put("alias", alias);
                } catch (Exception ex) {

                }

                break;
            }

            // tags
            case 1004: {

                try {
                    RequestInfo reqInfo = (RequestInfo) object;
                    jObject.put("appid", reqInfo.getAppid());
                    jObject.put("cmd", reqInfo.getCmd());
                    jObject.put("pkg", reqInfo.getPkg());

                    List<String> tags = reqInfo.getTags();
                    if (tags != null && tags.size() > 0) {
                        JSONArray jTag = new JSONArray();
                        for (String tag : tags) {
                            jTag.put(tag);
                        }
                        jObject.put("tags", jTag);
                    } else {
                        // As with applist, a null or empty tag list means no tags key is sent.
                        jObject.put("tags", null);
                    }
                } catch (Exception ex) {

                }

                break;
            }
            // message receipt; 611 marks an im message
            case 611:
            // 611 and 1006 share the same receipt layout; only the msg object differs, as below.
            case 1006: {

                try {
                    ImSendResult imSentResult = (ImSendResult) object;
                    jObject.put("ret_code", imSentResult.getRetCode());
                    jObject.put("ret_msg", imSentResult.getRetMsg());
                    jObject.put("appid", imSentResult.getAppid());
                    jObject.put("context", imSentResult.getContext());
                    JSONObject jMsg = new JSONObject();
                    jMsg.put("msgid", imSentResult.getMsgid());
                    // Only the 611 receipt adds type 2 to the msg object; a 1006 receipt sends
                    // msgid alone.
                    if (cmd == 611) {
                        jMsg.put("type", 2);
                    }
                    jObject.put("msg", jMsg);

                } catch (Exception ex) {

                }

                break;
            }
            // p2p im message
            case 1007: {

                try {
                    PushPayload joyMsg = (PushPayload) object;

                    JSONArray jAccounts = joyMsg.getReceivers();
                    // With no receivers, break leaves the switch before any field is written, so
                    // the body is "{}".
                    if (jAccounts == null || jAccounts.length() == 0) {
                        break;
                    } else {
                        jObject.put("dvid", joyMsg.getUserId());
                        jObject.put("context", joyMsg.getContext());
                        jObject.put("appid", joyMsg.getAppId());
                        jObject.put("package", joyMsg.getPackageName());
                        jObject.put("platform", joyMsg.getPlatform());
                        // msg_type and receiver_type are sent as the numeric values of their
                        // enums, not as names.
                        jObject.put("msg_type", joyMsg.getMsgType().getValue());
                        jObject.put("msg_content", joyMsg.getMsgContent());
                        jObject.put("msg_extra", joyMsg.getRemark());
                        jObject.put("sender", joyMsg.getSender());

                        jObject.put("receiver_type", joyMsg.getAccountType()
                                .getValue());
                        jObject.put("receiver_target", jAccounts);

                        jObject.put("reserve", joyMsg.getExtras().toString());
                    }
                } catch (Exception ex) {

                }

                break;
            }
            default:
                break;
        }
        return jObject.toString();
    }

    /**
     * Parses a reply body into the model object for cmdID. Invalid JSON, or any exception not
     * caught inside a case, makes the method return null; an unknown id also returns null. For 611
     * and 1006, the result is a PushMessage, or an ImReceiveMessage when the content holds a
     * non-empty im object.
     */
    public static Object parseResponse(int cmdID, String strBody) {
        Object rt = null;
        JSONObject rootJson = null;
        try {
            rootJson = new JSONObject(strBody);
            switch (cmdID) {

                case 1001: {
                    InitResponse ccInit = new InitResponse();
                    rt = ccInit;
                    // This inner catch keeps the InitResponse even if a field has the wrong type;
                    // whatever was set before the failure stays.
                    try {
                        // A missing ret_code becomes -1, so a caller that tests for 0 treats the
                        // reply as failed.
                        ccInit.setRetCode(rootJson.has("ret_code") ? rootJson
                                .getInt("ret_code") : -1);
                        if (rootJson.has("ret_msg"))
                            rootJson.getString("ret_msg");
                        // Each strategy field defaults to 0 when absent, and without a strategy
                        // object none of them is set.
                        if (rootJson.has("strategy")) {
                            JSONObject jStrategy = rootJson.getJSONObject("strategy");
                            ccInit.setInterval(jStrategy.has("interval") ? jStrategy.getInt("interval")
                                    : 0);
                            ccInit.setTimeout(jStrategy.has("timeout") ? jStrategy.getInt("timeout")
                                    : 0);
                            ccInit.setRetrys(jStrategy.has("retrys") ? jStrategy.getInt("retrys") : 0);
                        }
                    } catch (Exception e) {
                    }

                    break;
                }

                case 1007: {
                    ImSendResult ccbody = new ImSendResult();
                    rt = ccbody;
                    try {

                        // optInt and optString give 0 and an empty string for missing keys, so a
                        // valid 1007 JSON body always yields an ImSendResult.
                        ccbody.setRetCode(rootJson.optInt("ret_code"));
                        ccbody.setRetMsg(rootJson.optString("ret_msg"));
                        ccbody.setAppid(rootJson.optString("appid"));
                        ccbody.setContext(rootJson.optString("context"));
                        ccbody.setMsgid(rootJson.optString("msgid"));

                    } catch (Exception e) {
                    }

                    break;
                }

                case 2002: {
                    ReportResponse ccbody = new ReportResponse();
                    rt = ccbody;
                    // The reply is returned as an empty ReportResponse; a ret_code that is not an
                    // integer makes getInt throw, and the whole call returns null.
                    if (rootJson.has("ret_code") && rootJson.has("ret_msg")) {

                        rootJson.getInt("ret_code");
                        rootJson.getString("ret_msg");
                    }
                    break;
                }
                case 1002: {
                    HeartbeatResponse ccbody = new HeartbeatResponse();
                    rt = ccbody;
                    // Unlike init, this case has no inner catch, so a non-integer ret_code or
                    // strategy value throws to the outer catch and the method returns null.
                    if (rootJson.has("ret_code")) {
                        rootJson.getInt("ret_code");
                    }
                    if (rootJson.has("ret_msg"))
                        rootJson.getString("ret_msg");

                    if (rootJson.has("strategy")) {
                        JSONObject jStrategy = rootJson.getJSONObject("strategy");
                        ccbody.setInterval(jStrategy.has("interval") ? jStrategy.getInt("interval") : 0);
                        ccbody.setTimeout(jStrategy.has("timeout") ? jStrategy.getInt("timeout") : 0);
                        ccbody.setRetrys(jStrategy.has("retrys") ? jStrategy.getInt("retrys") : 0);
                    }
                    break;
                }
                case 1005: {
                    AliasMessage ccbody = new AliasMessage();
                    rt = ccbody;
                    // Missing ret_code gives -1; missing alias or pkg gives an empty string, and
                    // getString on a non-string value throws to the outer catch.
                    ccbody.setRetCode(rootJson.has("ret_code") ? rootJson
                            .getInt("ret_code") : -1);
                    if (rootJson.has("ret_msg"))
                        rootJson.getString("ret_msg");
                    if (rootJson.has("appid"))
                        rootJson.getString("appid");
                    ccbody.setAlias(rootJson.has("alias") ? rootJson
                            .getString("alias") : "");
                    ccbody.setPkg(rootJson.has("pkg") ? rootJson
                            .getString("pkg") : "");

                    break;
                }

                case 1003: {
                    CommandMessage ccbody = new CommandMessage();
                    rt = ccbody;
                    // The action read here is what handlePushPacket checks for "register"; when
                    // absent it is an empty string, which takes the non-register path.
                    ccbody.setRetCode(rootJson.has("ret_code") ? rootJson
                            .getInt("ret_code") : -1);
                    if (rootJson.has("ret_msg"))
                        rootJson.getString("ret_msg");
                    ccbody.setAppid(rootJson.has("appid") ? rootJson
                            .getString("appid") : "");
                    ccbody.setPkg(rootJson.has("pkg") ? rootJson
                            .getString("pkg") : "");
                    ccbody.setAction(rootJson.has("action") ? rootJson
                            .getString("action") : "");
                    break;
                }

                case 1004: {
                    TagsMessage ccbody = new TagsMessage();
                    rt = ccbody;
                    ccbody.setRetCode(rootJson.has("ret_code") ? rootJson
                            .getInt("ret_code") : -1);
                    if (rootJson.has("ret_msg"))
                        rootJson.getString("ret_msg");
                    if (rootJson.has("appid"))
                        rootJson.getString("appid");
                    ccbody.setCmd(rootJson.has("cmd") ? rootJson
                            .getString("cmd") : "");
                    ccbody.setPkg(rootJson.has("pkg") ? rootJson
                            .getString("pkg") : "");

                    {
                        // A missing or empty succeed_tags array is stored as null, not as an empty
                        // list; failed_tags below follows the same rule.
                        JSONArray jttArray = rootJson.has("succeed_tags") ? rootJson
                                .getJSONArray("succeed_tags") : null;
                        if (jttArray != null && jttArray.length() > 0) {
                            List<String> ss = new ArrayList<String>();
                            for (int i = 0; i < jttArray.length(); i++) {
                                ss.add(jttArray.getString(i));
                            }
                            ccbody.setSucceedTags(ss);
                        } else {
                            ccbody.setSucceedTags(null);
                        }
                    }
                    {
                        JSONArray jttArray = rootJson.has("failed_tags") ? rootJson
                                .getJSONArray("failed_tags") : null;
                        if (jttArray != null && jttArray.length() > 0) {
                            List<String> ss = new ArrayList<String>();
                            for (int i = 0; i < jttArray.length(); i++) {
                                ss.add(jttArray.getString(i));
                            }
                            ccbody.setFailedTags(ss);
                        } else {
                            ccbody.setFailedTags(null);
                        }
                    }

                    break;
                }

                case 611:
                // handlePushPacket always passes 1006 for both packet ids, so this shared case
                // decides the result type from the body alone.
                case 1006: {
                    PushMessage msg = new PushMessage();
                    String appid = rootJson.optString("appid", "");
                    String ctx = rootJson.optString("context", "");
                    String pkg = rootJson.optString("pkg", "");
                    rt = msg;
                    String msgid = "";
                    // Without a msg object, msgid stays empty and no title, text or appmsg is set.
                    JSONObject jNotify = rootJson.optJSONObject("msg");
                    if (jNotify != null) {
                        msgid = jNotify.optString("msgid", "");
                        Logger.warn("CCPackageMethod parse msgId : " + msgid);
                        JSONObject jContent = jNotify.optJSONObject("content");
                        if (jContent != null) {
                            JSONObject jIm = jContent.optJSONObject("im");
                            // A non-empty im object turns the result into an ImReceiveMessage;
                            // title, msg and appmsg are then not read.
                            if (jIm != null && jIm.length() > 0) {
                                ImReceiveMessage imMsg = new ImReceiveMessage();
                                rt = imMsg;
                                imMsg.setAppid(appid);
                                imMsg.setPkg(pkg);
                                imMsg.setContext(ctx);
                                imMsg.setMsgid(msgid);
                                imMsg.setPayload(parseImMessage(jIm));
                            } else {
                                msg.setTitle(jContent.optString("title", ""));
                                msg.setText(jContent.optString("msg", ""));
                                msg.setAppMsg(jContent.optString("appmsg", ""));
                            }
                        }
                    }
                    // Only a plain push gets the ids and options below; an im result skips options
                    // entirely.
                    if (rt instanceof PushMessage) {
                        msg.setAppid(appid);
                        msg.setPkg(pkg);
                        msg.setContext(ctx);
                        msg.setMsgid(msgid);

                        // Defaults are set before options are read, so a message without options
                        // has no custom alert and delete true.
                        msg.setCustomAlert(false);
                        msg.setDelete(true);

                        JSONObject jOptions;
                        try {
                            String options = rootJson.optString("options", "");  // 初始化options：""
                            // An absent or empty options string leaves the switch here, so the
                            // message is returned with only the defaults.
                            if (TextUtils.isEmpty(options)) {
                                break;
                            }
                            jOptions = new JSONObject(options);  // 异常情况下跳转到catch
                        } catch (JSONException je) {
                            // Malformed options are ignored: jOptions becomes null and the message
                            // keeps its defaults.
                            jOptions = null;
                        }

                        // Parsing goes in a fixed order: debug, icon, on_click, alert, then
                        // params, which is set from the params object or null when params is
                        // missing or not an object.
                        if (jOptions != null) {
                            // 为调试服务
                            JSONObject jDebug = jOptions.optJSONObject("debug");
                            // A debug object ends option parsing at once. Only the silent flag is
                            // set, true just for flag "silent", and icon, click, alert and params
                            // are all skipped.
                            if (jDebug != null) {
                                String flag = jDebug.optString("flag");
                                msg.setSilent(TextUtils.equals("silent", flag));
                                break;
                            }

                            // 通知栏图标url
                            String icon = jOptions.optString("icon", "");
                            // The icon URL is kept only when non-empty; handlePushMessage loads it
                            // before showing the notification.
                            if (!TextUtils.isEmpty(icon)) {
                                msg.setIcon(icon);
                            }

                            // 点击通知栏的事件（打开应用、打开网页）
                            JSONObject jOnClick = jOptions.optJSONObject("on_click");
                            // open_app is copied only when non-empty. open_url sets the URL, plus
                            // confirm, which is true only for the exact string "yes".
                            if (jOnClick != null) {
                                // 点击通知栏拉起App或Activity
                                String openApp = jOnClick.optString("open_app");
                                if (!TextUtils.isEmpty(openApp)) {
                                    msg.setOpenApp(openApp);
                                }
                                // 点击通知栏打开网页
                                JSONObject jOpenUrl = jOnClick.optJSONObject("open_url");
                                if (jOpenUrl != null) {
                                    String url = jOpenUrl.optString("url");
                                    String confirm = jOpenUrl.optString("confirm");
                                    msg.setUrl(url);
                                    msg.setConfirm(TextUtils.equals("yes", confirm));
                                }
                            }

                            // 定制提醒消息
                            JSONObject jAlert = jOptions.optJSONObject("alert");
                            // The alert object alone turns custom alert on. sound and vibrate
                            // change only when their keys are non-empty, and then "yes" means true
                            // while any other value means false.
                            if (jAlert != null) {
                                msg.setCustomAlert(true);
                                String sound = jAlert.optString("sound");
                                // 是否有声音
                                if (!TextUtils.isEmpty(sound)) {
                                    msg.setSound(TextUtils.equals("yes", sound));
                                }
                                // 是否有震动
                                String vibrate = jAlert.optString("vibrate");
                                if (!TextUtils.isEmpty(vibrate)) {
                                    msg.setVibrate(TextUtils.equals("yes", vibrate));
                                }
                                // 点击通知栏cancel后是否取消掉自己的通知
                                String delete = jAlert.optString("delete");
                                // delete stays true unless the value is exactly "no"; for example,
                                // "false" keeps it true.
                                if (!TextUtils.isEmpty(delete)) {
                                    msg.setDelete(!TextUtils.equals("no", delete));
                                }
                            }

                            // 送给client的信息
                            msg.setParams(jOptions.optJSONObject("params"));
                        }
                    }
                    break;
                }

                default:
                    break;
            }

        } catch (Exception e) {
            return null;
        }

        return rt;

    }

    /**
     * Builds a PushMethod holder from the im object, keeping msg_content and sender, each an empty
     * string when missing. A null or empty object gives null, though parseResponse calls this only
     * with a non-empty one.
     */
    private static PushMethod parseImMessage(JSONObject jIm) {
        PushMethod joyMsg = null;
        if (jIm == null || jIm.length() == 0) {
            return joyMsg;
        }
        joyMsg = new PushMethod();

        MessageType.fromValue(jIm.optInt("msg_type", 1));
        joyMsg.setMsgContent(jIm.optString("msg_content", ""));
        jIm.optString("msg_extra", "");
        joyMsg.setSender(jIm.optString("sender", ""));

        ReceiverType.fromValue(jIm.optInt("receiver_type", 2));
        JSONArray jReceivers = jIm.optJSONArray("receiver_target");
        if (jReceivers != null && jReceivers.length() > 0) {
            List<String> ss = new ArrayList<String>();
            for (int i = 0; i < jReceivers.length(); i++) {
                ss.add(jReceivers.optString(i));
            }
        }
        String reserve = jIm.optString("reserve", "");
        if (!TextUtils.isEmpty(reserve)) {
            try {
                new JSONObject(reserve);
            } catch (JSONException je) {
            }
        }
        return joyMsg;
    }

    /**
     * Dispatches the executor's send-init event through EventDispatcher after the network type
     * check; nothing is sent directly from here.
     */
    public static void sendHeartbeat() {
        String networktype = NetworkState.getInstance().getNetworkType();
        if (networktype == "none") {
            return;
        }
        EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_SEND_INIT));
    }

    /**
     * True when some running process lists packageName among its packages and its process name
     * does not contain cocos.push.service. A push service process that runs inside the target
     * package therefore does not count. An empty name or any exception gives false.
     */
    private static boolean isAppProcessRunning(Context context,
                                               String packageName) {

        if (!TextUtils.isEmpty(packageName)) {

            try {
                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo appProcess : am
                        .getRunningAppProcesses()) {

                    String[] pkgNameList = appProcess.pkgList;

                    for (int i = 0; i < pkgNameList.length; i++) {

                        if (packageName.equals(pkgNameList[i])) {

                            if (!appProcess.processName
                                    .contains("cocos.push.service")) {
                                return true;
                            }

                        }
                    }
                }
            } catch (Exception e) {
            }

        }
        return false;

    }

    /**
     * True when PackageManager knows pkg; an unknown package throws NameNotFoundException and,
     * like any other error or an empty name, gives false.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {

        if (!TextUtils.isEmpty(pkg)) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        pkg, 0);
                if (info != null) {
                    return true;
                }

            } catch (PackageManager.NameNotFoundException e) {
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Draws the drawable onto a new bitmap of its intrinsic size. A drawable with no intrinsic
     * size, such as a plain color that reports -1, gives null.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {

        Bitmap bitmap = null;
        try {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();

            if (w <= 0 || h <= 0) {
                return null;
            }

            // Opaque drawables get RGB_565, which uses half the memory of the ARGB_8888 format
            // kept for anything with transparency.
            Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565;
            bitmap = Bitmap.createBitmap(w, h, config);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);

            return bitmap;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Compares pkg with the package of the top activity in the most recent task. Any exception,
     * including an empty task list at get(0), gives false.
     */
    public static boolean isPackageRunningTop(Context appContext, String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            try {

                ActivityManager localActivityManager = (ActivityManager) appContext
                        .getSystemService(Context.ACTIVITY_SERVICE);
                ComponentName localComponentName = localActivityManager
                        .getRunningTasks(1).get(0).topActivity;
                final String taskTop = localComponentName.getPackageName();

                if (pkg.equals(taskTop)) {
                    return true;
                }

            } catch (Exception e) {

            }

        }
        return false;
    }

    /**
     * Returns the class name of the first launcher activity in pkg. An unknown package makes
     * getPackageInfo throw, and no launcher activity makes next throw; both are caught, logged and
     * give an empty string.
     */
    public static String getLauncherActivity(Context context, String pkg) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    pkg, 0);
            Intent resolveIntent = new Intent(
                    Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageInfo.packageName);

            List<ResolveInfo> resolveinfoList = packageManager
                    .queryIntentActivities(resolveIntent, 0);

            ResolveInfo resolveinfo = resolveinfoList.iterator().next();
            if (resolveinfo != null) {
                return resolveinfo.activityInfo.name;
            }
        } catch (Exception ex) {
            Logger.debug("exception CCCommonMethod.getAppActivityByPkg: "
                    + ex.getMessage());
        }

        return "";
    }

    /**
     * Tries a chain of sources, moving on only when the previous value is null or empty: the
     * Android ID, the telephony device id, the wifi MAC, then the hardware serial on API 9 and
     * above. There is no try block or permission check here, so the caller must hold the
     * phone-state and wifi-state permissions.
     */
    @SuppressLint("NewApi")
    public static String getDeviceId(Context context) {

        String androidId = null;
        // 首先通过android id来获取
        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null || "".equals(androidId)) {
            // 通过Telephony Service获取
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                androidId = telephonyManager.getDeviceId();
            }
            if (androidId == null || "".equals(androidId)) {
                // 通过Mac Address获取
                WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo myWifiInfo = wifiManager.getConnectionInfo();
                androidId = myWifiInfo.getMacAddress();

                if (androidId == null || "".equals(androidId)) {
                    int api = android.os.Build.VERSION.SDK_INT;
                    if (api >= 9) {

                        androidId = android.os.Build.SERIAL;
                    } else {

                        // Below API 9 the id is "EMULATOR" followed by 32 random characters, 40
                        // characters in all.
                        StringBuffer sb = new StringBuffer();
                        sb.append("EMULATOR");
                        SharedPreferences prefs = context
                                .getSharedPreferences("Joy",
                                        Context.MODE_PRIVATE);
                        // A previously stored ckid in the Joy preferences is reused; only when
                        // none exists is a new one generated and committed, so later calls return
                        // the same value.
                        androidId = prefs.getString("ckid", null);

                        if (androidId == null || androidId.equals("")) {
                            for (int i = 0; i < 32; i++) {
                                char ch = "1234567890abcdefghijklmnopqrstuvw"
                                        .charAt((int) (Math.random() * 100) % 30);

                                sb.append(ch);
                            }

                            androidId = sb.toString();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("ckid", androidId);
                            editor.commit();
                        }

                    }

                }
            }
        }
        return androidId;
    }

    /**
     * Routes an incoming packet by its message id. Push and im messages are parsed, acknowledged,
     * deduplicated and delivered. Init and heartbeat replies refresh the saved strategy.
     * App-state, tags and alias replies are broadcast to the app and advance the cached-package
     * queue. An im send result is broadcast and removed from the cache. A null pack is logged and
     * ignored.
     */
    public static void handlePushPacket(PushPackage pack) {
        StrategyConfig strategy;
        if (null == pack) {
            Logger.error("CCPackageHandler.handle() pack==null");
            return;
        }


        switch (pack.getMsgId()) {
            // push or im message
            case 611:
            case 1006: {
                Logger.debug("message push");
                String responseBody = pack.getData();
                // Both 611 and 1006 packets are parsed as 1006; the branch below is chosen by the
                // type of the returned object.
                Object obj = PushMethod.parseResponse(1006, responseBody);
                if (obj instanceof PushMessage) {
                    PushMessage ccbodyPushResponse = (PushMessage) obj;
                    final int seq = pack.getSeq();
                    if (null != ccbodyPushResponse) {

                        // send CMD RSP
                        Logger.debug("send feedback push msg request.");
                        // The acknowledgement is queued only when MessageExecutor is ready. It
                        // reuses the incoming seq and is sent before the duplicate check, so a
                        // repeated message is still acknowledged.
                        if (MessageExecutor.isReady()) {
                            ImSendResult response = new ImSendResult();
                            response.setAppid(ccbodyPushResponse.getAppid());
                            response.setContext(ccbodyPushResponse.getContext());
                            response.setMsgid(ccbodyPushResponse.getMsgid());
                            response.setRetCode(0);
                            response.setRetMsg("success.");

                            PushPackage ack = new PushPackage(1006, buildJsonBody(1006, response));
                            ack.setSeq(seq);
                            EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE, 0, 0, ack));
                        }

                        // store the receipt for the analytics feedback
                        Context appContext = CCPushService.appContext;
                        // saveFeedback runs before the duplicate check, so it is called again for
                        // a repeated id; sendClickFeedback later updates this record when the
                        // notification is clicked.
                        String feedbackMsgId = ccbodyPushResponse.getMsgid();
                        if (!TextUtils.isEmpty(feedbackMsgId)) {
                            AnalyticsLog.logDebug("MJPushFeedback.onReceiveNotificationEvent msgId is : " + feedbackMsgId);
                            String payload = PushPayload.buildReportJson(appContext, feedbackMsgId);
                            FeedbackDao.getInstance().saveFeedback(appContext, feedbackMsgId, payload);
                        } else {
                            AnalyticsLog.logError("MJPushFeedback.onReceiveNotificationEvent msgId is empty");
                        }

                        final String msgId = ccbodyPushResponse.getMsgid();

                        // receivedIds is a static set on ImageLoader, created lazily here; this
                        // class only adds ids to it and never removes them.
                        if (null == ImageLoader.receivedIds) {
                            ImageLoader.receivedIds = new HashSet<String>();
                        }
                        if (ImageLoader.receivedIds.contains(msgId)) {
                            Logger.debug("CCPackageHandler receive repeated push msg.");
                            break;
                        } else {
                            ImageLoader.receivedIds.add(msgId);

                            // A silent (debug) message is recorded as seen, so a later copy counts
                            // as a repeat, but it is never delivered.
                            if (ccbodyPushResponse.isSilent()) {
                                Logger.debug("CCPackageHandler receive debug push msg.");
                                break;
                            }

                            // With a target package the message goes through handlePushMessage.
                            // Without one, the raw body is broadcast implicitly on MESSAGE_V2, so
                            // any receiver of that action gets it.
                            if (!TextUtils.isEmpty(ccbodyPushResponse.getPkg())) {
                                handlePushMessage(CCPushService.appContext, ccbodyPushResponse, 1006, responseBody);
                            } else {
                                sendResultBroadcast(CCPushService.appContext, "com.cocos.push.service.action.MESSAGE_V2", 2, 0,
                                        1006, responseBody, null);
                            }
                        }
                    }
                } else if (obj instanceof ImReceiveMessage) {
                    ImReceiveMessage ccbodyImReceive = (ImReceiveMessage) obj;
                    final int seq = pack.getSeq();
                    if (null != ccbodyImReceive) {
                        // send CMD RSP
                        if (MessageExecutor.isReady()) {
                            ImSendResult response = new ImSendResult();
                            response.setAppid(ccbodyImReceive.getAppid());
                            response.setMsgid(ccbodyImReceive.getMsgid());
                            response.setContext(ccbodyImReceive.getContext());
                            response.setRetCode(0);
                            response.setRetMsg("success.");

                            // The im receipt is built with id 611 so it carries type 2, but it
                            // travels in a 1006 packet.
                            String body = PushMethod.buildJsonBody(611, response);
                            PushPackage ack = new PushPackage(1006, body);
                            ack.setSeq(seq);
                            EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE, 0, 0, ack));
                        }

                        String msgId = ccbodyImReceive.getMsgid();
                        if (null == ImageLoader.receivedIds) {
                            ImageLoader.receivedIds = new HashSet<String>();
                        }
                        if (ImageLoader.receivedIds.contains(msgId)) {
                            Logger.debug("CCPackageHandler receive repeated im msg.");
                            break;
                        }
                        ImageLoader.receivedIds.add(msgId);

                        String pkg = ccbodyImReceive.getPkg();
                        // An im message with no package is acknowledged and recorded as seen but
                        // is not broadcast.
                        if (!TextUtils.isEmpty(pkg)) {
                            sendResultBroadcast(CCPushService.appContext,
                                    "com.cocos.push.service.action.MESSAGE", 2,
                                    0, 611,
                                    responseBody, pkg);

                        }
                    }
                } else {
                    Logger.error("receive push msg. ret=null");
                }
                break;
            }

            // init
            case 1001: {
                Logger.debug("message init");
                InitResponse ccInitResponse = (InitResponse) PushMethod.parseResponse(1001, pack.getData());
                // Only ret_code 0 counts as success. A null parse result, a missing ret_code (-1)
                // or any other code arms timer code 4 instead.
                if (null != ccInitResponse && ccInitResponse.getRetCode() == 0) {

                    // On success the steps run in order: mark init done, clear the server list,
                    // sync time, save the strategy, start app registration, then arm timer code 2.
                    MessageExecutor.setInitDone();
                    MessageExecutor.clearServerList();

                    TimeSync.sync();

                    if (null != ccInitResponse) {
                        strategy = new StrategyConfig();
                        strategy.setInterval(ccInitResponse.getInterval());
                        strategy.setTimeout(ccInitResponse.getTimeout());
                        strategy.setRetrys(ccInitResponse.getRetrys());
                    } else {
                        strategy = null;
                    }
                    ImageLoader.saveStrategy(CCPushService.appContext, strategy);

                    registerApp(CCPushService.appContext);

                    reportStatus(2);

                } else {
                    reportStatus(4);
                }
                break;
            }

            // heartbeat
            case 1002: {
                Logger.debug("message heart beat");
                HeartbeatResponse ccHeartbeatResponse = (HeartbeatResponse) PushMethod.parseResponse(1002, pack.getData());
                // A heartbeat reply only syncs time and saves a new strategy; its ret_code has no
                // effect here.
                if (null != ccHeartbeatResponse) {
                    TimeSync.sync();

                    if (null != ccHeartbeatResponse) {
                        strategy = new StrategyConfig();
                        strategy.setInterval(ccHeartbeatResponse.getInterval());
                        strategy.setTimeout(ccHeartbeatResponse.getTimeout());
                        strategy.setRetrys(ccHeartbeatResponse.getRetrys());
                    } else {
                        strategy = null;
                    }
                    ImageLoader.saveStrategy(CCPushService.appContext, strategy);
                }

                break;
            }

            // app state
            case 1003: {
                Logger.debug("message set app state");
                CommandMessage ccAppResponse = (CommandMessage) parseResponse(1003, pack.getData());
                if (null != ccAppResponse) {
                    // The action string from the reply decides the path; anything other than
                    // "register" is treated as a command result for the app.
                    if ("register".equals(ccAppResponse.getAction())) {
                        // register
                        if (ccAppResponse.getRetCode() == 0) {
                            // On success the package's detail is saved and the package recorded as
                            // pending. If loadRegisteredDetail still returns a detail, registerApp
                            // sends it next; if not, registration is complete and the cached queue
                            // resumes.
                            AppDetail appDetail = ImageLoader.loadAppDetail(CCPushService.appContext,
                                    ccAppResponse.getPkg());
                            ImageLoader.saveAppDetail(CCPushService.appContext, appDetail);

                            ImageLoader.savePendingPkg(CCPushService.appContext,
                                    ccAppResponse.getPkg());

                            AppDetail app = ImageLoader.loadRegisteredDetail(CCPushService.appContext);
                            if (null != app) {
                                registerApp(CCPushService.appContext);
                            } else {
                                MessageExecutor.setRegistered();
                                CCPushService.sendNextCachePackage();
                            }
                        } else {
                            // After a failed register reply, a stored detail triggers another
                            // registerApp; with none stored, nothing more happens for this packet.
                            AppDetail app = ImageLoader.loadRegisteredDetail(CCPushService.appContext);
                            if (null != app) {
                                registerApp(CCPushService.appContext);
                            }
                        }

                    } else {
                        CommandMessage msg = (CommandMessage) parseResponse(1003,
                                pack.getData());  //  重复了
                        // The reply is broadcast on RECEIVE to the package named in it; then the
                        // packet with the same seq is dropped from the cache and the next cached
                        // one is sent.
                        sendResultBroadcast(CCPushService.appContext,
                                "com.cocos.push.service.action.RECEIVE", 2, 0,
                                pack.getMsgId(), pack.getData(), msg.getPkg());

                        CCPushService.removeCachePackage(pack.getSeq());
                        CCPushService.sendNextCachePackage();
                    }
                }

                break;
            }

            // tags
            case 1004: {
                Logger.debug("message set tags");
                TagsMessage ccTagsResponse = (TagsMessage) parseResponse(1004,
                        pack.getData());
                // The parsed model supplies only the target package; the app receives the raw
                // reply body.
                sendResultBroadcast(CCPushService.appContext,
                        "com.cocos.push.service.action.RECEIVE", 2, 0,
                        pack.getMsgId(), pack.getData(), ccTagsResponse.getPkg());

                CCPushService.removeCachePackage(pack.getSeq());

                CCPushService.sendNextCachePackage();
                break;
            }

            // alias
            case 1005: {
                Logger.debug("message set account");
                AliasMessage ccAliasResponse = (AliasMessage) parseResponse(1005,
                        pack.getData());

                // Same flow as tags: the raw body goes to the package named in the reply, then the
                // cache moves on.
                sendResultBroadcast(CCPushService.appContext,
                        "com.cocos.push.service.action.RECEIVE", 2, 0,
                        pack.getMsgId(), pack.getData(), ccAliasResponse.getPkg());

                CCPushService.removeCachePackage(pack.getSeq());

                CCPushService.sendNextCachePackage();
                break;
            }
            // p2p im send result
            case 1007: {
                ImSendResult imSendResult = (ImSendResult) PushMethod.parseResponse(1007,
                        pack.getData());

                if (null != imSendResult) {
                    // Sent implicitly with id 610. The cached send is removed only when the body
                    // parsed, and this case does not send the next cached package.
                    sendResultBroadcast(CCPushService.appContext,
                            "com.cocos.push.service.action.RECEIVE", 2, 0,
                            610, pack.getData(), null);
                    CCPushService.removeCachePackage(pack.getSeq());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Delivers a parsed push to its target package. An uninstalled target is removed through
     * ImageLoader.removePkg and the message dropped. A message with appmsg is broadcast on MESSAGE
     * when the app has a running process, and cached with saveCachedMsg otherwise. A message with
     * text becomes a notification unless the app is registered and in front. A message with
     * neither does nothing.
     */
    public static void handlePushMessage(final Context appContext, final PushMessage msg, int cmdId, String msgBody) {

        // check if target app is installed
        if (!isPackageInstalled(appContext, msg.getPkg())) {
            Logger.debug("receive push. Target app is not found.");

            ImageLoader.removePkg(appContext, msg.getPkg());
            Logger.info("receive push msg. but app is not found:" + msg.getPkg());
            return;
        }

        // send msg
        if (!TextUtils.isEmpty(msg.getAppMsg())) {
            // appmsg takes priority over text: a message with both is delivered only as app data
            // and never shown as a notification.
            if (PushMethod.isAppProcessRunning(appContext,
                    msg.getPkg())) {
                sendResultBroadcast(appContext,
                        "com.cocos.push.service.action.MESSAGE", 2, 0, cmdId, msgBody, msg.getPkg());

            } else {

                AppMsg appMsg = new AppMsg();
                appMsg.setAppId(msg.getAppid());
                appMsg.setPkg(msg.getPkg());
                appMsg.setMsgId(msg.getMsgid());
                appMsg.setAppMsg(msg.getAppMsg());
                // The cached AppMsg keeps only appid, pkg, msgid and appmsg; title, text and
                // options are not stored.
                ImageLoader.saveCachedMsg(appContext, appMsg);

            }
        } else if (!TextUtils.isEmpty(msg.getText())) {

            // a registered app that is already in front gets no notification
            if (ImageLoader.isPkgRegistered(appContext,
                    msg.getPkg())
                    && PushMethod.isPackageRunningTop(appContext, msg.getPkg())) {
                // Both conditions must hold to suppress the notification, so an app that is in
                // front but not registered still gets one.
                Logger.debug("receive notification push msg. Target app is Running. msg="
                        + msg.getText());
            } else {
                // An empty title is replaced with the target app's label, which is itself empty
                // when the lookup fails.
                if (TextUtils.isEmpty(msg.getTitle())) {
                    String title = PushMethod.getAppLabel(appContext, msg.getPkg());
                    msg.setTitle(title);
                }
                // With an icon URL, the notification is sent only from the callback and only if
                // the icon loaded; a failed load means no notification at all.
                if (!TextUtils.isEmpty(msg.getIcon())) {
                    NotifyIconManager.getInstance(appContext).loadIcon(
                            msg.getIcon(), new NotifyIconManager.IconCallback() {

                                @Override
                                public final void onIconLoaded(boolean loaded) {
                                    if (loaded) {
                                        PushMethod.sendNotificationBroadcast(
                                                appContext,
                                                "com.cocos.push.service.action.notification.SHOW",
                                                msg);
                                    }
                                }

                            });
                } else {
                    PushMethod.sendNotificationBroadcast(appContext,
                            "com.cocos.push.service.action.notification.SHOW", msg);
                }

            }
        }
    }

    /**
     * Sends one pending app-state request, or finishes registration when none is pending. The 1003
     * reply handled in handlePushPacket calls back here, so pending apps are registered one reply
     * at a time.
     */
    public static void registerApp(Context context) {
        Logger.debug("send app register request.");

        // if CCPushService is not ready, switch to retry timer
        if (!(NetworkState.getInstance().getNetworkType() != "none")
                || !MessageExecutor.isReady()) {
            // When the network check or executor readiness fails, timer code 3 is armed and
            // nothing is sent.
            reportStatus(3);
            return;
        }

        // send register request
        AppDetail ccapp = ImageLoader.loadRegisteredDetail(context);
        // Only a stored detail whose action is "register" is sent. Anything else, including no
        // detail at all, marks the service registered and flushes the next cached package.
        if (null != ccapp && "register".equals(ccapp.getAction())) {
            String body = PushMethod.buildJsonBody(1003, ccapp);
            PushPackage pack = new PushPackage(1003, body);
            EventDispatcher.dispatch(new ServiceEvent(MessageExecutor.MSG_EXECUTE_MESSAGE_CLIENT_MESSAGE, 0, 0, pack));

        } else {
            // register complete
            Logger.info("cocos push init succeed!");
            MessageExecutor.setRegistered();
            CCPushService.sendNextCachePackage();
        }
    }

    /**
     * Builds the init request model: ckid from getDeviceId's fallback chain, dvid from
     * DeviceIdProvider, and a fixed version string.
     */
    public static DeviceIdentity buildDeviceIdentity(Context context) {
        DeviceIdentity up = new DeviceIdentity();
        up.setCkid(PushMethod.getDeviceId(context));
        up.setDvid(PushMethod.getUniqueId(context));
        up.setVer("1.2.4");
        return up;
    }

    /**
     * Returns the telephony device id only when READ_PHONE_STATE is granted; without it, an empty
     * string. A missing service logs an error and gives an empty string. The platform may return
     * null, which is passed on as null.
     */
    public static String getDeviceImei(Context context) {
        String strOut = "";

        if (PackageManager.PERMISSION_GRANTED == context
                .checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE")) {
            TelephonyManager tManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager == null) {

                Logger.error("CCUniqueID getIMEI get TELEPHONY_SERVICE failed.");
                return "";
            }
            strOut = tManager.getDeviceId();
        }

        return strOut;
    }

    /**
     * Fills only appid and pkg; cmd and tags, which buildJsonBody writes for id 1004, are not set
     * here.
     */
    public static RequestInfo buildRequestInfo(Context context) {
        RequestInfo requestInfo = new RequestInfo();

        requestInfo.setAppid(PushMethod.getAppIdOrEmpty(context));
        requestInfo.setPkg(PushMethod.getPackageName(context));

        return requestInfo;
    }

    /**
     * Returns the display label of another installed package; an empty pkg or any lookup failure
     * gives an empty string.
     */
    public static String getAppLabel(Context context, String pkg) {

        if (!TextUtils.isEmpty(pkg)) {
            try {
                Context mContext = context.getApplicationContext();
                PackageManager packageManager = mContext.getPackageManager();
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                return (String) packageManager
                        .getApplicationLabel(applicationInfo);
            } catch (Exception e) {

            }
        }
        return "";
    }

    /**
     * Returns the package icon as a bitmap. An empty pkg, an unknown package, or an icon with no
     * intrinsic size gives null.
     */
    public static Bitmap getAppIcon(Context context, String pkg) {

        if (!TextUtils.isEmpty(pkg)) {
            try {
                Context mContext = context.getApplicationContext();
                PackageManager packageManager = mContext.getPackageManager();
                Drawable appIcon = packageManager.getApplicationIcon(pkg);
                return drawableToBitmap(appIcon);
            } catch (Exception ex) {
            }
        }

        return null;
    }

    /**
     * Only appid and pkg are set; buildJsonBody writes an empty alias when none is given.
     */
    public static AppBrief buildAppBrief(Context context) {
        AppBrief brief = new AppBrief();
        brief.setAppid(PushMethod.getAppIdOrEmpty(context));
        brief.setPkg(PushMethod.getPackageName(context));

        return brief;
    }

    /**
     * Fills appid, pkg, version name and channel; the action that registerApp checks is not set
     * here.
     */
    public static AppDetail buildAppDetail(Context context) {
        AppDetail detail = new AppDetail();
        detail.setAppid(PushMethod.getAppIdOrEmpty(context));
        detail.setPkg(PushMethod.getPackageName(context));
        detail.setGamever(PushMethod.getVersionName(context));
        detail.setChannel(PushMethod.getChannel(context));

        return detail;
    }

    /**
     * Returns the package of the first service, among up to 1000 running ones, whose class name
     * matches exactly; null when none does.
     */
    public static String getServicePackage(Context context, String serviceClassName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(1000);
        for (int i = 0; i < runningServices.size(); i++) {
            if (runningServices.get(i).service.getClassName().equals(serviceClassName)) {
                return runningServices.get(i).service.getPackageName();
            }
        }
        return null;
    }

    /**
     * Points the cocos.push.service action at the package that already runs the CCPushService
     * class, or at the caller's own package when no such service is running.
     */
    public static Intent buildServiceIntent(Context context) {
        Intent intent = new Intent("cocos.push.service");

        String pkg = getServicePackage(context, "com.cocos.push.service.CCPushService");

        if (pkg == null) {
            pkg = context.getPackageName();
        }

        intent.setPackage(pkg);
        return intent;
    }

}
