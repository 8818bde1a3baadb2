/*
 * Holds one game's identity fields parsed from JSON, checks that appid, pkg and gamever are
 * non-empty, and writes five of its fields back to JSON. The timestamp is set by sync code and is
 * not part of toJson.
 */
package com.cocos.push.service.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏信息
 */
public final class AppInfo {

    /** 游戏APPID */
    private String appid;

    /** 游戏包名 */
    private String pkg;

    /** 游戏版本 */
    private String gamever;

    /** 游戏渠道号 */
    private String channel;

    /** SDK版本 */
    private String ver;

    // 逻辑用字段
    private long timestamp;

    public final String getAppid() {
        return this.appid;
    }

    public final void setAppid(final String appid) {
        this.appid = appid;
    }

    public final String getPkg() {
        return this.pkg;
    }

    public final void setPkg(final String pkg) {
        this.pkg = pkg;
    }

    public final String getGamever() {
        return this.gamever;
    }

    public final void setGamever(final String gamever) {
        this.gamever = gamever;
    }

    public final String getChannel() {
        return this.channel;
    }

    public final void setChannel(final String channel) {
        this.channel = channel;
    }

    public final String getVer() {
        return this.ver;
    }

    public final void setVer(final String ver) {
        this.ver = ver;
    }

    /**
     * Milliseconds since the epoch, set by AppSyncManager after a successful upload.
     */
    public final long getTime() {
        return this.timestamp;
    }

    public final void setTime(final long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * channel and ver are not required for validity.
     */
    public final boolean isValid() {
        return !TextUtils.isEmpty(appid) &&
                !TextUtils.isEmpty(pkg) &&
                !TextUtils.isEmpty(gamever);
    }

    public final JSONObject toJson() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // result.
            jsonObject.put("appid", appid);
            jsonObject.put("pkg", pkg);
            jsonObject.put("gamever", gamever);
            jsonObject.put("channel", channel);
            jsonObject.put("ver", ver);
        } catch (JSONException e) {
            // Returns null on JSONException, so callers must check the result.
            jsonObject = null;
        }
        return jsonObject;
    }
}
