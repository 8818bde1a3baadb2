/*
 * Validates a custom analytics event, turns it and a snapshot of the device into one delimited
 * text record, and stores that record through EventDao. When the insert reports a positive id, it
 * starts EventUploader. Fields of a record are separated by U+001E, and the device attributes
 * inside one of those fields are separated by U+001F. joinEvents later concatenates stored records
 * for upload, giving each one a fresh time prefix and separating records with U+001D. The app id
 * comes from PushMethod.getAppId first; if that is empty, it is taken from meta-data and passed to
 * PushMethod.saveAppConfig.
 */
package com.tellerio.push.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cocos.CCPush;
import com.cocos.push.service.PushMethod;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 事件记录
 */
class EventRecorder {
    /**
     * Throws IllegalArgumentException, before anything is read or stored, for an empty id, an id
     * over 50 UTF-8 bytes, or parameters that fail checkParams. For example, an id of 20 Chinese
     * characters is 60 UTF-8 bytes and is rejected even though its length() is 20.
     */
    public static void recordEvent(Context context, String eventId, HashMap<String, Object> parameters) {
        if (TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId is null or empty.");
        }

        // 校验长度
        if (utf8Length(eventId) > 50) {
            throw new IllegalArgumentException("eventId is too long, more than 50 bytes");
        }

        // 校验参数
        EventRecorder.checkParams(parameters);

        if ( TextUtils.isEmpty(eventId)) {
            throw new IllegalArgumentException("eventId is null or empty.");
        }

        // 获取或更新应用ID
        String appId = PushMethod.getAppId(context);
        String cid = null;
        // When no app id is stored, both app id and cid are read from meta-data; a missing app id
        // there throws, while cid may stay null.
        if (TextUtils.isEmpty(appId)) {
            appId = PushMethod.getAidFromMeta(context);
            cid = PushMethod.getCidFromMeta(context);

            if (TextUtils.isEmpty(appId)) {
                throw new IllegalArgumentException("你没有配置cocos_aid参数，或者初始化应用ID...");
            }
            PushMethod.saveAppConfig(context, appId, cid);
        }

        // The parameters are serialized once, so the logged JSON and the stored JSON are the same
        // string.
        String appParams = PushMethod.mapToJson(parameters);
        AnalyticsLog.logDebug(String.format("record event: appId=%s, eventId=%s, params=%s", appId, eventId, appParams));
        // Record layout: time in seconds, app id, unique user id, event id, params JSON, the
        // device block and an event count. Every field, including the last, is followed by U+001E.
        StringBuffer sb = new StringBuffer();
        sb.append(getTimeSeconds()).append('\u001e');
        sb.append(appId).append('\u001e');//应用ID
        sb.append(PushMethod.getUniqueId(context)).append('\u001e');//用户标记
        sb.append(eventId).append('\u001e'); //事件id
        sb.append(appParams).append('\u001e');//应用自定义参数

        // Each field of the device block ends with U+001F: platform, OS version, model, channel,
        // version name, SDK version, network type, operator, MAC, screen size, Android ID and
        // IMEI, then two empty extension slots.
        StringBuffer deviceInfo = new StringBuffer();

        deviceInfo.append("android").append('\u001f');//平台类型
        deviceInfo.append(PushMethod.getOsVersion()).append('\u001f');//系统版本
        deviceInfo.append(PushMethod.getDeviceModel()).append('\u001f');//机型
        deviceInfo.append(PushMethod.getChannel(context)).append('\u001f'); //渠道
        deviceInfo.append(PushMethod.getVersionName(context)).append('\u001f'); //版本号
        deviceInfo.append(CCPush.getSDKVersion()).append('\u001f'); //SDK版本号
        //网络类型
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays "NONE" when ACCESS_NETWORK_STATE is not granted (cm is then never queried) or when
        // there is no active network.
        String networkType = "NONE";
        // check permission here
        NetworkInfo info = (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) ?
                cm.getActiveNetworkInfo() : null;
        if (info != null) {
            // These local constants have the same values as the ConnectivityManager TYPE_ and
            // TelephonyManager NETWORK_TYPE_ constants of the same names; any other connection
            // type falls to the outer default and yields "NONE".
            final int TYPE_MOBILE = 0, TYPE_WIFI = 1;
            int effectiveType = info.getType();
            switch (effectiveType) {
                case TYPE_WIFI:
                    networkType = "WIFI";
                    break;
                case TYPE_MOBILE:
                    final int NETWORK_TYPE_UNKNOWN = 0, NETWORK_TYPE_EDGE = 2,
                            NETWORK_TYPE_GPRS = 1, NETWORK_TYPE_1xRTT = 7, NETWORK_TYPE_CDMA = 4;
                    final int NETWORK_TYPE_HSDPA = 8, NETWORK_TYPE_HSPA = 10, NETWORK_TYPE_HSUPA = 9,
                            NETWORK_TYPE_UMTS = 3, NETWORK_TYPE_EHRPD = 14,
                            NETWORK_TYPE_EVDO_0 = 5;
                    final int NETWORK_TYPE_LTE = 13, NETWORK_TYPE_HSPAP = 15;

                    int subType = info.getSubtype();
                    // Any mobile subtype not listed, such as 6, falls to the default and yields
                    // "UNKNOW".
                    switch (subType) {
                        case NETWORK_TYPE_GPRS:
                        case NETWORK_TYPE_EDGE:
                        case NETWORK_TYPE_CDMA:
                            networkType = "2G";
                            break;
                        case NETWORK_TYPE_UMTS:
                        case NETWORK_TYPE_HSDPA:
                        case NETWORK_TYPE_HSUPA:
                        case NETWORK_TYPE_HSPA:
                        case NETWORK_TYPE_1xRTT:
                        case NETWORK_TYPE_EHRPD:
                        case NETWORK_TYPE_EVDO_0:
                            networkType = "3G";
                            break;
                        case NETWORK_TYPE_LTE:
                        case NETWORK_TYPE_HSPAP:
                            networkType = "4G";
                            break;
                        case NETWORK_TYPE_UNKNOWN:
                        default:
                            networkType = "UNKNOW";
                    }
                    break;
                default:
                    networkType = "NONE";
                    break;
            }
        }
        deviceInfo.append(networkType).append('\u001f');
        deviceInfo.append(PushMethod.getOperatorCode(context)).append('\u001f');//运营商
        // MAC地址
        deviceInfo.append(PushMethod.getMacAddress(context)).append('\u001f');
        //分辨率
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Height is written first, so a portrait screen 1080 wide and 1920 high gives "1920*1080".
        deviceInfo.append(String.valueOf(dm.heightPixels) + "*" + String.valueOf(dm.widthPixels))
                .append('\u001f');
        //Android ID
        deviceInfo.append(PushMethod.getAndroidId(context)).append('\u001f');
        //Device imei
        deviceInfo.append(PushMethod.getDeviceImei(context)).append('\u001f');
        // 扩展一
        deviceInfo.append('\u001f');
        // 扩展二
        deviceInfo.append('\u001f');
        sb.append(deviceInfo.toString()).append('\u001e');
        // Always "1", because each call stores exactly one event.
        sb.append("1").append('\u001e'); // 事件数量，每次保存一条
        String record = sb.toString();

        // 保存到本地数据库，成功后立即上传
        if (EventDao.getInstance().insertEvent(context, record) > 0) {
            EventUploader.uploadEvents(context);
        }
    }

    /**
     * Whole seconds, truncated by integer division; for example 12345678 ms gives "12345".
     */
    private static String getTimeSeconds() {
        return "" + System.currentTimeMillis() / 1000;
    }


    /**
     * Prefixes each stored record with the current seconds and U+001E and ends it with U+001D,
     * then cuts the final U+001D. Records "a" and "b" at time 100 give 100<RS>a<GS>100<RS>b. A
     * null or empty list returns "" before substring is reached.
     */
    public static String joinEvents(List<String> records) {
        if (records == null || records.size() == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (String record : records) {
            sb.append(getTimeSeconds()).append('\u001e');
            sb.append(record).append('\u001d');
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Counts encoded bytes rather than chars, so limits apply to the UTF-8 size. Null or empty
     * gives 0; the char count is used only if UTF-8 is reported as unsupported.
     */
    private static int utf8Length(String string) {
        if (TextUtils.isEmpty(string)) {
            return 0;
        } else {
            try {
                return string.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException ignored) {
                return string.length();
            }
        }
    }

    /**
     * A null or empty map passes. More than 10 entries, a key over 50 bytes, or a value whose
     * String.valueOf form exceeds 1024 bytes throws; a null value counts as "null", which is 4
     * bytes. It never returns false.
     */
    private static boolean checkParams(HashMap<String, Object> parameters) {
        if (parameters != null && parameters.size() != 0) {
            if (parameters.size() > 10) {
                throw new IllegalArgumentException("custom params size too long, more than 10");
            }
            Iterator<String> keys = parameters.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                int keyLen = utf8Length(key);
                int valueLen = utf8Length(String.valueOf(parameters.get(key)));
                if (keyLen > 50 || valueLen > 1024) {
                    throw new IllegalArgumentException("custom params Key-Value too long");
                }
            }
        }
        return true;
    }
}
