/*
 * Holds the result of an app state command: a return code, app id, package and action. All are
 * plain mutable values; unset strings read as null and the code as 0.
 */
package com.cocos.push.service.model;

/**
 * 应用状态指令结果
 */
public final class CommandMessage {

    private int retCode;
    private String appid;
    private String pkg;
    private String action;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
