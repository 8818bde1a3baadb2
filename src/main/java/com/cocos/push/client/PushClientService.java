/*
 * Turns each PushService call into an intent for the push service, with buildCommand setting a
 * command code: 0 starts the service, 1 carries a PushPackage whose msgId marks the request kind
 * (1003 app state, 1004 tags, 1005 alias, 1007 message), and 4 sets a local timer. Arguments are
 * checked first. A rejected tag or alias request is never sent and is reported back to the app
 * through refuse, while rejected message and notification calls return ERROR_INVALID_PARAM.
 */
package com.cocos.push.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cocos.push.api.PushService;
import com.cocos.push.service.PushMethod;
import com.cocos.push.service.PushPackage;
import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.model.AppBrief;
import com.cocos.push.service.model.AppDetail;
import com.cocos.push.service.model.RequestInfo;
import com.tellerio.push.message.PushPayload;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送接口的实现：校验参数后通过 Intent 把请求交给推送服务
 */
class PushClientService implements PushService {

	/** 客户端 SDK 版本号，服务端据此判断是否需要更新 */
	private static final int PUSH_VERSION = 17124;

	/** 参数无效，请求被拒绝 */
	static final int ERROR_INVALID_PARAM = 10001;

	/**
	 * Saves the app record with action "register" before the start intent goes out; under
	 * ImageLoader.saveAppDetail a changed record also loses its registered flag.
	 */
	@Override
	public void startPush(Context context, boolean isDebug) {
		Logger.setDebug(isDebug);
		AppDetail detail = PushMethod.buildAppDetail(context);
		detail.setAction("register");
		ImageLoader.saveAppDetail(context, detail);
		Intent intent = buildCommand(context, 0);
		intent.putExtra("apppackage", PushMethod.getPackageName(context));
		intent.putExtra("pushversion", PUSH_VERSION);
		context.startService(intent);
	}

	@Override
	public void startPushWithKeys(Context context, String appkey, String appid, boolean isDebug) {
		// Writes the app id and channel config first, then takes the normal start path.
		PushMethod.saveAppConfig(context, appid, PushMethod.getChannel(context));
		startPush(context, isDebug);
	}

	@Override
	public void registerPush(Context context) {
		sendAppState(context, "login");
	}

	@Override
	public void unregisterPush(Context context) {
		sendAppState(context, "logout");
	}

	@Override
	public void stopPush(Context context) {
		unregisterPush(context);
	}

	@Override
	public void setTags(Context context, List<String> tags) {
		sendTags(context, "set", tags);
	}

	@Override
	public void deleteTags(Context context, List<String> tags) {
		sendTags(context, "del", tags);
	}

	@Override
	public void setAlias(Context context, String alias) {
		// An empty or null alias skips the format check and is sent as is; only a non-empty alias
		// that fails isValidAlias is refused.
		if (!TextUtils.isEmpty(alias) && !PushMethod.isValidAlias(alias)) {
			refuse(context, 1005, "alias", alias);
			return;
		}
		AppBrief brief = PushMethod.buildAppBrief(context);
		brief.setAlias(alias);
		sendPackage(context, new PushPackage(1005, PushMethod.buildJsonBody(1005, brief)));
	}

	@Override
	public int sendImRequest(Context context, long msgTimeout, String targetId, String msgBody, String msgFingerPrint) {
		PushPayload payload = new PushPayload();
		try {
			// A JSONException here is ignored and the message still goes out with the extras set
			// so far.
			payload.getExtras().put("timeout", msgTimeout).put("fingerprint", msgFingerPrint);
		} catch (JSONException e) {
		}
		// The device's unique id is the sender and targetId the target.
		return sendIm(context, payload, PushMethod.getUniqueId(context), targetId, msgBody);
	}

	@Override
	public int sendPushRequest(Context context, boolean isReply, long timeToLive, String sendBy, String msgID, String msgBody) {
		PushPayload payload = new PushPayload();
		try {
			payload.getExtras().put("reply", isReply).put("ttl", timeToLive);
		} catch (JSONException e) {
		}
		// Here msgID is passed as the sender and sendBy as the target.
		return sendIm(context, payload, msgID, sendBy, msgBody);
	}

	@Override
	public int getStatus(Context context) {
		// 1 when getServicePackage finds a package for this service class name, else 0.
		return PushMethod.getServicePackage(context, "com.cocos.push.service.CCPushService") != null ? 1 : 0;
	}

	@Override
	public int getPushState(Context context) {
		// 1 only after ImageLoader.savePendingPkg flagged this package; a later change to its
		// stored record resets it to 0.
		return ImageLoader.isPkgRegistered(context, PushMethod.getPackageName(context)) ? 1 : 0;
	}

	@Override
	public int scheduleTimer(Context context, int hourOfDay, int minute, int second, int delayInSeconds) {
		// Builds today's date at the given time, then adds the delay, letting Calendar roll across
		// midnight: 23:59:50 plus 20 seconds becomes 00:00:10 of the next day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.SECOND, delayInSeconds);
		// A result not after now moves one day ahead: asking for 09:30 with no delay at 10:00
		// yields 09:30 tomorrow.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Timer requests from here set timeoutAvailable true and leave param, title and text null;
		// the method returns 0 in every case.
		sendLocalTimer(context, calendar.getTimeInMillis(), true, null, null, null);
		return 0;
	}

	@Override
	public int sendNotification(Context context, String title, String message, String id, String date) {
		long time;
		try {
			// Parsed in the device's default time zone; text that cannot be parsed returns
			// ERROR_INVALID_PARAM before anything is sent.
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
		} catch (ParseException e) {
			return ERROR_INVALID_PARAM;
		}
		if (!PushMethod.isValidTimedMessage(time, title, message)) {
			return ERROR_INVALID_PARAM;
		}
		sendLocalTimer(context, time, false, id, title, message);
		return 0;
	}

	private void sendAppState(Context context, String action) {
		AppDetail detail = PushMethod.buildAppDetail(context);
		detail.setAction(action);
		sendPackage(context, new PushPackage(1003, PushMethod.buildJsonBody(1003, detail)));
	}

	private void sendTags(Context context, String cmd, List<String> tags) {
		// A null or empty list starts invalid, and the loop stops at the first tag that fails
		// isValidTag.
		boolean valid = tags != null && tags.size() > 0;
		for (int i = 0; valid && i < tags.size(); i++) {
			valid = PushMethod.isValidTag(tags.get(i));
		}
		if (!valid) {
			try {
				JSONObject body = new JSONObject();
				body.put("cmd", cmd);
				// A null list is echoed as an empty array, so the refusal body always has both cmd
				// and tags.
				body.put("tags", tags == null ? new JSONArray() : new JSONArray(tags));
				refuse(context, 1004, body);
			} catch (JSONException e) {
			}
			return;
		}
		RequestInfo info = PushMethod.buildRequestInfo(context);
		info.setCmd(cmd);
		info.setTags(tags);
		sendPackage(context, new PushPackage(1004, PushMethod.buildJsonBody(1004, info)));
	}

	private int sendIm(Context context, PushPayload payload, String sender, String target, String msgBody) {
		if (TextUtils.isEmpty(target) || TextUtils.isEmpty(msgBody) || !PushMethod.isWithinLimit(msgBody)) {
			return ERROR_INVALID_PARAM;
		}
		payload.setup(sender, target, msgBody);
		payload.setUserId(PushMethod.getUniqueId(context));
		payload.setContext(target);
		payload.setAppId(PushMethod.getAppIdOrEmpty(context));
		payload.setPackageName(PushMethod.getPackageName(context));
		sendPackage(context, new PushPackage(1007, PushMethod.buildJsonBody(1007, payload)));
		return 0;
	}

	private void sendLocalTimer(Context context, long time, boolean timeoutAvailable, String customParam, String title, String text) {
		Intent intent = buildCommand(context, 4);
		intent.putExtra("package", PushMethod.getPackageName(context));
		intent.putExtra("timeoutAvailable", timeoutAvailable);
		intent.putExtra("time", time);
		intent.putExtra("customParam", customParam);
		intent.putExtra("notifyTitle", title);
		intent.putExtra("notifyText", text);
		context.startService(intent);
	}

	private void refuse(Context context, int msgId, String key, String value) {
		try {
			refuse(context, msgId, new JSONObject().put(key, value));
		} catch (JSONException e) {
		}
	}

	/** 参数无效的请求不发给服务，直接以 send_flag 1 通知应用 */
	private void refuse(Context context, int msgId, JSONObject body) {
		Logger.warn("push request refused: msgId=" + msgId + ", body=" + body);
		// The app gets ERROR_INVALID_PARAM, the original msgId and a body echoing the rejected
		// values; the push service never sees the request.
		PushMethod.sendResultBroadcast(context, "com.cocos.push.service.action.RECEIVE", 1, ERROR_INVALID_PARAM, msgId,
				body.toString(), PushMethod.getPackageName(context));
	}

	private void sendPackage(Context context, PushPackage pack) {
		Intent intent = buildCommand(context, 1);
		intent.putExtra("package", pack);
		context.startService(intent);
	}

	private Intent buildCommand(Context context, int command) {
		Intent intent = PushMethod.buildServiceIntent(context);
		// Each intent carries the debug flag read at build time, so a later setDebug does not
		// affect intents already sent.
		intent.putExtra("command", command);
		intent.putExtra("debug", Logger.isDebug());
		return intent;
	}
}
