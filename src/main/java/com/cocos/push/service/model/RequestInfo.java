/*
 * Holds a tag request: app id, package, a command string and the list of tags. The list is stored
 * and returned by reference, so changes the caller makes after setTags are seen through getTags.
 */
package com.cocos.push.service.model;

import java.util.List;

/**
 * 标签请求信息
 */
public final class RequestInfo {

    private String appid;
    private String pkg;
    private String cmd;
    private List<String> tags;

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

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
