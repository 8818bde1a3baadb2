/*
 * Holds the three identifiers sent in an init request, ckid, dvid and ver, as mutable strings;
 * DeviceInfo exposes getters with the same three names.
 */
package com.cocos.push.service.model;

/**
 * 初始化请求的设备标识
 */
public final class DeviceIdentity {

    private String ckid;
    private String dvid;
    private String ver;

    public String getCkid() {
        return ckid;
    }

    public void setCkid(String ckid) {
        this.ckid = ckid;
    }

    public String getDvid() {
        return dvid;
    }

    public void setDvid(String dvid) {
        this.dvid = dvid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
