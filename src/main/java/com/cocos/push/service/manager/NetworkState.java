/*
 * Holds the latest network type in a lazily created singleton, as none, wifi or mobile.
 * onNetworkChanged maps a NetworkInfo to that label, stores it and reports whether it differs from
 * the previous label.
 */
package com.cocos.push.service.manager;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络状态：无可用网络时类型为 "none"
 */
public final class NetworkState {

    private static NetworkState instance;

    private volatile String networkType = "none";

    public static synchronized NetworkState getInstance() {
        if (instance == null) {
            instance = new NetworkState();
        }
        return instance;
    }

    /**
     * 记录新的网络状态
     *
     * @return 网络类型是否改变
     */
    public boolean onNetworkChanged(NetworkInfo info) {
        String type = "none";
        // A null, unavailable or disconnected network keeps none; any connected type other than
        // Wi-Fi counts as mobile.
        if (info != null && info.isAvailable() && info.isConnected()) {
            type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }
        boolean changed = !type.equals(networkType);
        networkType = type;
        return changed;
    }

    public String getNetworkType() {
        return networkType;
    }
}
