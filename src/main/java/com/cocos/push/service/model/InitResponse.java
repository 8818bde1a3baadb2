package com.cocos.push.service.model;

/**
 * 初始化回应
 */
public final class InitResponse {

    private int retCode;
    private int interval;
    private int timeout;
    private int retrys;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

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
