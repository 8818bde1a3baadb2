/*
 * Declares the push operations an app can request. PushClientService implements it by checking
 * arguments and forwarding requests to the push service as intents. There the send and scheduling
 * methods return 0 once a request is handed off and 10001 when arguments are rejected, while both
 * status queries return 1 or 0.
 */
package com.cocos.push.api;

import android.content.Context;

import java.util.List;

/**
 * 推送接口
 */
public interface PushService {

    void startPush(Context context, boolean isDebug);

    void startPushWithKeys(Context context, String appkey, String appid, boolean isDebug);

    void registerPush(Context context);

    void unregisterPush(Context context);

    void setTags(Context context, List<String> tags);

    void deleteTags(Context context, List<String> tags);

    void setAlias(Context context, String alias);

    void stopPush(Context context);

    int sendImRequest(Context context, long msgTimeout, String targetId, String msgBody, String msgFingerPrint);

    int sendPushRequest(Context context, boolean isReply, long timeToLive, String sendBy, String msgID, String msgBody);

    int getStatus(Context context);

    int getPushState(Context context);

    int scheduleTimer(Context context, int hourOfDay, int minute, int second, int delayInSeconds);

    int sendNotification(Context context, String title, String message, String id, String date);
}
