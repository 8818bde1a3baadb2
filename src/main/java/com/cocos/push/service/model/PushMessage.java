/*
 * Models a push message: routing ids, display text, an optional app message, a link, display flags
 * and extra JSON parameters. Two methods derive values instead of returning a field: getParams
 * never returns null, and getType classifies the message by whether appMsg is present. Boolean
 * getters use the get prefix, except isSilent.
 */
package com.cocos.push.service.model;

import android.text.TextUtils;
import org.json.JSONObject;

/**
 * 推送消息
 */
public final class PushMessage {

    private String pkg;
    private String appid;
    private String msgid;
    private String context;
    private String title;
    private String text;
    private String appMsg;
    private String url;
    private boolean confirm;
    private boolean customAlert;
    /**
     * Sound and vibration default to true while every other flag defaults to false, so a message
     * that never calls these setters reports true for both.
     */
    private boolean sound = true;
    private boolean vibrate = true;
    private boolean delete;
    private String icon;
    private String openApp;
    /**
     * Stored by reference; setParams(null) is allowed because getParams substitutes an empty
     * object.
     */
    private JSONObject params;
    private boolean silent;

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAppMsg() {
        return appMsg;
    }

    public void setAppMsg(String appMsg) {
        this.appMsg = appMsg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public boolean getCustomAlert() {
        return customAlert;
    }

    public void setCustomAlert(boolean customAlert) {
        this.customAlert = customAlert;
    }

    public boolean getSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean getVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean getDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOpenApp() {
        return openApp;
    }

    public void setOpenApp(String openApp) {
        this.openApp = openApp;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** 参数为空时返回空对象 */
    public JSONObject getParams() {
        // The empty object is new on each call and is not stored, so with params null, keys put
        // into getParams() are lost and a later call does not see them.
        return params == null ? new JSONObject() : params;
    }

    /** 推送类型：有 appMsg 为应用消息，否则为通知 */
    public String getType() {
        // TextUtils.isEmpty treats null and the empty string alike, so both give notification,
        // while for example appMsg "hi" gives appmsg.
        return TextUtils.isEmpty(appMsg) ? "notification" : "appmsg";
    }
}
