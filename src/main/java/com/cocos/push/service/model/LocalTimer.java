/*
 * Describes one scheduled local reminder for a game package: when it fires, the notification title
 * and text, a custom parameter, and whether it repeats. It implements Serializable, so instances
 * can be written out and read back.
 */
package com.cocos.push.service.model;

import java.io.Serializable;

/**
 * 本地定时提醒
 */
public final class LocalTimer implements Serializable {

    /**
     * Keep this value fixed unless the field layout changes, because a mismatch makes previously
     * serialized timers fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String gamePkg;
    private long triggerTime;
    private String customParam;
    private String title;
    private String text;
    private boolean repeat;

    public String getGamePkg() {
        return gamePkg;
    }

    public void setGamePkg(String gamePkg) {
        this.gamePkg = gamePkg;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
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

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
