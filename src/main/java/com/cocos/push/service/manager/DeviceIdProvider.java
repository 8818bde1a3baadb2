/*
 * Gives one device id per app install: a stored id is reused, otherwise a random one is created
 * and saved, and the result is cached in the singleton.
 */
package com.cocos.push.service.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备唯一标识：首次生成后保存，之后一直使用同一个
 */
public final class DeviceIdProvider {

    private static DeviceIdProvider instance;

    private String id;

    public static synchronized DeviceIdProvider getInstance() {
        if (instance == null) {
            instance = new DeviceIdProvider();
        }
        return instance;
    }

    public synchronized String getId(Context context) {
        if (id == null) {
            SharedPreferences prefs = context.getSharedPreferences("cocos_push_device", Context.MODE_PRIVATE);
            id = prefs.getString("dvid", null);
            if (id == null) {
                // A random UUID without hyphens, 32 hex characters; commit writes it before
                // returning.
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("dvid", id).commit();
            }
        }
        return id;
    }
}
