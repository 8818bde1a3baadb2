/*
 * A static facade that forwards each push call to a single, lazily created PushClientService. The
 * two start methods also report a "start" event to Analytics4Push after forwarding, and
 * getParamsFromIntent reads notification parameters without touching the service.
 */
package com.cocos.push.client;

import android.content.Context;
import android.content.Intent;

import com.cocos.push.api.PushService;
import com.tellerio.push.analytics.Analytics4Push;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/* 
 * 推送接口的静态入口，调用转发给推送服务实现
 */
public final class CCPushProxy {	
	/**
	 * Shared by every static method, and set only inside getService.
	 */
	private static PushService service = null;
	
	/*
	 * method:getService()
	 * the pushservice will be init at the first call
	 */
	private synchronized static PushService getService() {
		// Because the method is synchronized, concurrent first calls still create only one
		// instance.
		if (service == null) {
			service = new PushClientService();
		}
		return service;
	}
	
	/**
	 * 启动推送服务
	 */
	public static void startPush(Context context, boolean isDebug) {
		getService().startPush(context,isDebug);
		// The analytics event is sent after the start call returns, whatever that call did.
		Analytics4Push.executeAnalytics(context, "start");
	}
	
	/**
	 * 启动推送服务
	 */
	public static void startPushWithKeys(Context context, String appkey,
			String appid, boolean isDebug) {
		getService().startPushWithKeys(context, appkey, appid,isDebug);
		Analytics4Push.executeAnalytics(context, "start");
	}
	
	/**
	 * 获取通知消息得参数
	 */
	public static JSONObject getParamsFromIntent(Intent intent) {
		// An absent "params" extra, or one that does not parse as JSON, yields an empty object.
		// "params" is the same key the CANCEL handler forwards to the service.
		JSONObject jsonobj = new JSONObject();
		if (intent.hasExtra("params")) {
			String paramsString = intent.getExtras()
					.getString("params");
			try {
				jsonobj = new JSONObject(paramsString);
			} catch (JSONException e) {
				jsonobj = new JSONObject();
			}
		}

		return jsonobj;
	}
	
	/*
	 * method:registerPush
	 * 注册到推送服务
	 */
	public static void registerPush(Context context) {
		getService().registerPush(context);
	}

	/*
	 * method:unregisterPush
	 * 停止推送服务
	 */
	public static void unregisterPush(Context context) {
		getService().unregisterPush(context);
	}

	/*
	 * method:setTags
	 * 增加推送用户标签
	 */
	public static void setTags(Context context, List<String> tags) {
		getService().setTags(context, tags);
	}

	/*
	 * method:deleteTags
	 * 删除推送用户标签
	 */
	public static void deleteTags(Context context, List<String> tags) {
		getService().deleteTags(context, tags);
	}

	/*
	 * method:setAlias
	 * 设置推送别名
	 */
	public static void setAlias(Context context, String alias) {
		getService().setAlias(context, alias);
	}
	
	/**
	 * 停止推送
	 */
	public static void stopPush(Context context) {
		getService().stopPush(context);
	}

	/**
	 * 发送即时消息 <p>
	 * msgTimeout 请求超时时间 <p>
	 * targetId 消息接受者的id <p>
	 * msgBody 消息体 <p>
	 * msgFingerPrint 消息指纹 <p>
	 */
	public static int sendImRequest(Context context, long msgTimeout, String targetId, String msgBody, String msgFingerPrint){
		return getService().sendImRequest(context, msgTimeout, targetId, msgBody, msgFingerPrint);
	}
	
	/**
	 * 发送推送消息 <p>
	 * timeToLive 消息到期时间 <p>
	 * sendBy 消息发送对象 <p>
	 * msgID 发送消息的id <p>
	 * msgBody 消息体 <p>
	 */
	public static int sendPushRequest(Context context, boolean isReply, long timeToLive, String sendBy, String msgID, String msgBody) {
		return  getService().sendPushRequest(context, isReply, timeToLive, sendBy, msgID, msgBody);
	}

	/**
	 * 获取推送状态
	 */
	public static int getStatus(Context context) {
		return getService().getStatus(context);
	}
	
	/**
	 * 获取设备推送状态。
	 * @param context 传入context即可。
	 * @return 推送状态
	 */
	public static int getPushState(Context context) {
		return getService().getPushState(context);
	}
	
	public static String getSdkVersion() {
		// The version is a constant that does not depend on the service.
		return "1.2.4";
	}
	
	public static int scheduleTimer(Context context, int hourOfDay, int minute,
			int second, int delayInSeconds)
    {
		// The time arguments are passed to the service unchanged, with no range check here.
		return getService().scheduleTimer(context, hourOfDay, minute, second, delayInSeconds);
	}
	
	public static int sendNotification(Context context, String title, String message, String id, String date) {
		// Every argument, including the date string, is forwarded as-is and the service's result
		// is returned.
		return getService().sendNotification(context, title, message, id, date);
	}
}
