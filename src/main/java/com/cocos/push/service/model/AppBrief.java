/*
 * Holds the app id, package and alias sent in an alias request, as mutable fields each read and
 * written through its own getter and setter.
 */
package com.cocos.push.service.model;

/**
 * 别名请求的应用信息
 */
public final class AppBrief {

    private String appid;
    private String pkg;
    private String alias;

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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
