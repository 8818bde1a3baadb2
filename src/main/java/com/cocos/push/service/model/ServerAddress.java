/*
 * Immutable host and port pair; the constructor fixes both and accepts any values without checking
 * them.
 */
package com.cocos.push.service.model;

/**
 * 推送服务器地址
 */
public final class ServerAddress {

    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
