/*
 * Stores the wall-clock time of the latest sync call, starting at 0, and logs it.
 */
package com.cocos.push.service.manager;

/**
 * 与服务器的时间同步：记录最近一次收到服务器应答的时间
 */
public final class TimeSync {

    private static volatile long lastSyncTime = 0;

    public static void sync() {
        lastSyncTime = System.currentTimeMillis();
        Logger.verbose("TimeSync.sync " + lastSyncTime);
    }
}
