/*
 * Holds three connection settings, interval, timeout and retrys, each 0 until set. The class is
 * not final because InitResponse and HeartbeatResponse extend it to reuse these fields.
 */
package com.cocos.push.service.model;

/**
 * 连接策略（interval 单位为秒）
 */
public class StrategyConfig {

    private int interval;
    private int timeout;
    private int retrys;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetrys() {
        return retrys;
    }

    public void setRetrys(int retrys) {
        this.retrys = retrys;
    }
}
