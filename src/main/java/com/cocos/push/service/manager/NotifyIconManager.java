/*
 * Makes sure the icon for a URL is available as a cached bitmap and reports success or failure on
 * the main thread. loadIcon works on a background thread: it first tries
 * ImageLoader.loadCachedIcon, and only when that yields no bitmap of positive width does it
 * download the image, decode it and save it to the path from IconCache.getIconPath. The outcome is
 * posted through MainThreadHandler to the IconCallback, so the callback is called once per
 * loadIcon even when loading fails.
 */
package com.cocos.push.service.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cocos.push.service.MainThreadHandler;
import com.cocos.push.service.PushMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通知管理者
 */
public final class NotifyIconManager {

    /** 全局的上下文环境 */
    private Context context;

    /**
     * Shared instance; the Context from the first getInstance call is kept.
     */
    private static NotifyIconManager sInstance;

    private NotifyIconManager(final Context context) {
        super();
        this.context = context;
    }

    public static synchronized NotifyIconManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotifyIconManager(context);
        }
        return sInstance;
    }

    /**
     * 加载图标
     */
    public final void loadIcon(final String iconUrl, final IconCallback callback) {
        PushMethod.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean isSuccessed = false;

                // Computed before the cache check because the download branch saves to this path.
                String saveIconPath = IconCache.getIconPath(iconUrl);
                Bitmap bitmap_src = ImageLoader.loadCachedIcon(context, iconUrl);
                // 本地缓存中已有有效图标
                boolean loadSuccessed = bitmap_src != null && bitmap_src.getWidth() > 0;
                if (loadSuccessed) {
                    isSuccessed = true;
                } else {
                    InputStream is = null;
                    HttpURLConnection conn = null;
                    // 从网络下载图标并保存到本地
                    try {
                        URL url = new URL(iconUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        // Sets only a 20-second connect timeout; reading the response uses the
                        // connection's default read timeout.
                        conn.setConnectTimeout(20 * 1000);
                        conn.setRequestMethod("GET");
                        int code = conn.getResponseCode();
                        // Any status other than 200 leaves isSuccessed false.
                        if (code == HttpURLConnection.HTTP_OK) {
                            is = conn.getInputStream();
                            bitmap_src = BitmapFactory.decodeStream(is);
                            if (bitmap_src != null) {
                                // Success on this path requires both a decodable image and a
                                // successful save.
                                if (ImageLoader.saveIcon(context, bitmap_src, saveIconPath)) {
                                    isSuccessed = true;
                                }
                            }
                        }
                    } catch (Exception e) {

                        // 服务器加载图片或保存到本地失败
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }

                        // Recycles the bitmap after the save, since the callback receives only a
                        // boolean.
                        if (bitmap_src != null) {
                            try {
                                bitmap_src.recycle();
                            } catch (Exception e) {

                            }
                        }
                    }
                }

                // Copied into a final local so the posted Runnable can read it.
                final boolean result = isSuccessed;
                MainThreadHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onIconLoaded(result);
                    }
                });
            }
        });
    }

    /**
     * 图标加载完成接口
     */
    public interface IconCallback {

        /**
         * Receives true when a valid icon was already cached or was downloaded and saved.
         */
        void onIconLoaded(boolean result);
    }
}
