/*
 * Builds and edits the JSON feedback report for a message id and also holds the fields of an
 * outgoing message. buildReportJson gathers device ids, SDK and OS version, model, screen, brand,
 * operator and network type into one JSON object. That object has app and gather sub-objects that
 * carry a receive time in seconds. fillOpenInfo then adds open details to gather, and addTimeNow
 * stamps the current time just before upload. The instance part is a field holder; setup fills it
 * as a text message to a single account receiver.
 */
package com.tellerio.push.message;

import android.content.Context;
import android.text.TextUtils;

import com.cocos.CCPush;
import com.cocos.MessageType;
import com.cocos.ReceiverType;
import com.cocos.push.service.PushMethod;
import com.cocos.push.service.manager.Logger;
import com.cocos.push.service.manager.NetworkState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPayload {
    private String	userId			= null;	// 用户ID
    private String	context			= "";	// 消息上下文，回执中原样带回
    private String	appId			= null;	// 应用ID
    private MessageType	msgType		= null;	// 消息类型
    private String	msgContent		= null;	// 消息内容
    private String	remark			= "";	// 备注
    private String	platform		= "android";// 所属平台
    private String	sender			= null;	// 发送者
    private ReceiverType	accountType	= null;	// 接收者类型
    /**
     * Stays null until setReceivers receives a non-empty list.
     */
    private JSONArray receivers		= null;	// 消息接收者
    private JSONObject extras		= null;	// 消息自定义键值
    private String	packageName		= null;	// 应用包名

    /**
     * Always reports app operid 1.
     */
    public static String buildReportJson(Context context, String msgId) {
        return buildDeviceReport(context, msgId, 1);
    }

    /**
     * A JSONException stops the filling where it occurs, and the partly filled object is still
     * returned as text.
     */
    private static String buildDeviceReport(Context context, String msgId, int appOperId) {
        JSONObject report = new JSONObject();
        try {
            report.put("dvid", PushMethod.getUniqueId(context));
            report.put("ckid", PushMethod.getDeviceId(context));
            report.put("msgid", msgId);
            report.put("ver", CCPush.getSDKVersion());
            report.put("platform", "android");
            // app and gather each call currentTimeSeconds separately, so near a second boundary
            // their receive values can differ by one.
            report.put("app", new JSONObject() {{
                put("operid", appOperId);
                put("receive", PushPayload.currentTimeSeconds());
                put("isOfflineMsg", 1);
            }});
            report.put("gather", new JSONObject() {{
                put("operid", 1);
                put("receive", PushPayload.currentTimeSeconds());
                put("isOfflineMsg", 1);
            }});
            report.put("osv", PushMethod.getOsVersion());
            report.put("dtn", PushMethod.getDeviceModel());
            report.put("sr", PushMethod.getScreenSize(context));
            report.put("brand", PushMethod.getManufacturer());
            report.put("sim", PushMethod.getOperatorCode(context));
            report.put("net", NetworkState.getInstance().getNetworkType());
        } catch (JSONException e) {
            //ignored
        }
        return report.toString();
    }

    /**
     * 添加"打开"事件属性
     *
     * @param report        待上报的事件
     * @param appOrBrowser  打开类型是否是启动应用
     * @param openTarget    打开的目标
     * @return  新的消息内容
     */
    public static String fillOpenInfo(String report, boolean appOrBrowser, String openTarget) {
        // A null or empty report returns null. A report without a gather object comes back
        // re-serialized but otherwise unchanged. A null openTarget is stored as "".
        if (!TextUtils.isEmpty(report)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(report);
                JSONObject gather = jsonObject.optJSONObject("gather");
                if (gather != null) {
                    gather.put("trigger", currentTimeSeconds());
                    gather.put("openType", appOrBrowser ? "app" : "browser");
                    gather.put("openTarget", openTarget == null ? "" : openTarget);
                }
            } catch (JSONException e) {
                // ignore
            }
            return jsonObject.toString();
        }
        return null;
    }

    /**
     * Returns seconds as a string, so receive, trigger and timeNow appear in the JSON as strings,
     * not numbers.
     */
    private static String currentTimeSeconds() {
        return "" + System.currentTimeMillis() / 1000;
    }

    /**
     * Null or empty input gives null, and text that is not a JSON object is returned unchanged. An
     * existing timeNow is overwritten.
     */
    public static String addTimeNow(String report) {
        String jsonResult = null;
        if (!TextUtils.isEmpty(report)) {
            try {
                JSONObject jsonObject = new JSONObject(report);
                jsonObject.put("timeNow", currentTimeSeconds());
                jsonResult = jsonObject.toString();
            } catch (JSONException e) {
                // 解析失败时原样返回
                jsonResult = report;
            }
        }
        return jsonResult;
    }

    /**
     * Sets type TEXT, the account receiver type and a one-element receiver list; remark, extras
     * and ids keep their current values.
     */
    public void setup(String sender, String receiver, String msgContent) {
        this.msgType = MessageType.TYPE_TEXT;
        this.sender = sender;
        List<String> recv = new ArrayList<String>();
        recv.add(receiver);
        this.setReceivers(recv);
        this.accountType = ReceiverType.TYPE_ACCOUNT;
        this.msgContent = msgContent;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public String getRemark() {
        return remark;
    }

    public String getSender() {
        return sender;
    }

    public ReceiverType getAccountType() {
        return accountType;
    }

    public JSONArray getReceivers() {
        return receivers;
    }

    /**
     * An empty list logs an error and keeps the previous receivers; a null list throws
     * NullPointerException at size().
     */
    public void setReceivers(List<String> members) {
        if (members.size() == 0) {
            Logger.error("接受者列表为空...");
            return;
        }

        this.receivers = new JSONArray(members);
    }

    /**
     * Created on first access and then kept, so keys added to the returned object become part of
     * this payload.
     */
    public JSONObject getExtras() {
        if (extras == null)
            extras = new JSONObject();
        return extras;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPlatform() {
        return platform;
    }
}
