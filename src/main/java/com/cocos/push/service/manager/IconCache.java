/*
 * Maps an icon url to a file path in the push icon directory, creating that directory on each
 * call.
 */
package com.cocos.push.service.manager;

import android.content.Context;

import com.cocos.push.service.CCPushService;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 通知图标的缓存路径：应用目录下 joyCache/push/icon/ + url 的 MD5
 */
public final class IconCache {

    private IconCache() {
    }

    public static String getIconPath(String url) {
        return getIconPath(CCPushService.appContext, url);
    }

    static String getIconPath(Context context, String url) {
        String dir = ImageLoader.getAppDir(context) + "/joyCache/push/icon/";
        new File(dir).mkdirs();
        String name;
        try {
            // BigInteger drops leading zeros, so a digest starting with a zero byte yields fewer
            // than 32 hex characters; if MD5 fails, the url's decimal hashCode is used.
            name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (Exception e) {
            name = String.valueOf(url.hashCode());
        }
        return dir + name;
    }
}
