/*
 * Reports the outcome of sending an instant message, or a message receipt: a numeric return code
 * with its text, plus the app id, context and message id it concerns. It carries no logic; each
 * field is set and read directly, with strings null and the code 0 until set.
 */
package com.cocos.push.service.model;

/**
 * 即时消息发送结果 / 消息回执
 */
public final class ImSendResult {

    private int retCode;
    private String retMsg;
    private String appid;
    private String context;
    private String msgid;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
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
}
