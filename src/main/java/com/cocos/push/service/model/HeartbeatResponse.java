package com.cocos.push.service.model;

/**
 * 心跳回应：服务器下发的连接策略
 */
public final class HeartbeatResponse extends StrategyConfig {
}
