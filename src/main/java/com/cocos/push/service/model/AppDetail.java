/*
 * Describes an app for registration by its app id, package, game version, channel and action, all
 * kept as mutable strings. It holds no logic: callers fill it through setters and read it back
 * through getters, and any field left unset reads as null.
 */
package com.cocos.push.service.model;

/**
 * 应用注册信息
 */
public final class AppDetail {

    private String appid;
    private String pkg;
    private String gamever;
    private String channel;
    private String action;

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

    public String getGamever() {
        return gamever;
    }

    public void setGamever(String gamever) {
        this.gamever = gamever;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
