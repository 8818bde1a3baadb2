/*
 * Carries an incoming instant message: app id, package, a context string, message id and a payload
 * typed as PushMethod. All five are plain mutable fields. The payload is stored and returned as
 * the same object, and no field is checked for null.
 */
package com.cocos.push.service.model;

import com.cocos.push.service.PushMethod;

/**
 * 收到的即时消息
 */
public final class ImReceiveMessage {

    private String appid;
    private String pkg;
    private String context;
    private String msgid;
    private PushMethod payload;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getMsgid() {
        return msgid;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public PushMethod getPayload() {
        return payload;
    }

    public void setPayload(PushMethod payload) {
        this.payload = payload;
    }
}
