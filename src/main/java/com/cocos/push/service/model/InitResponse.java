/*
 * Adds the init return code to the connection settings inherited from StrategyConfig.
 */
package com.cocos.push.service.model;

/**
 * 初始化回应：返回码与服务器下发的连接策略
 */
public final class InitResponse extends StrategyConfig {

    private int retCode;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }
}
