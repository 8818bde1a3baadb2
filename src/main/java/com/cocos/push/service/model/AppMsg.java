/*
 * Represents one cached message for an app: a numeric id, the package, app id, message id and
 * message text. PackageSender copies every field except the id into a PushMessage, then hands
 * these same objects back to the cache DAO for deletion.
 */
package com.cocos.push.service.model;

/**
 * 缓存的应用消息
 */
public final class AppMsg {

    private int id;
    private String pkg;
    private String appId;
    private String msgId;
    private String appMsg;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getAppMsg() {
        return appMsg;
    }

    public void setAppMsg(String appMsg) {
        this.appMsg = appMsg;
    }
}
