/*
 * Lazily creates one handler bound to the main looper; handleMessage passes messages to
 * MessageExecutor, while posted runnables such as the reconnect from TransThread run directly.
 */
package com.cocos.push.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 主线程消息处理器：服务事件与定时器消息（100 + 定时器编号）都交给 MessageExecutor 执行
 */
public final class MainThreadHandler extends Handler {

    private static MainThreadHandler instance;

    private MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainThreadHandler getInstance() {
        if (instance == null) {
            instance = new MainThreadHandler();
        }
        return instance;
    }

    public static Handler getHandler() {
        return getInstance();
    }

    /**
     * Drops all queued messages and runnables and clears the instance; the next getInstance builds
     * a fresh handler, so work queued before release is lost.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.removeCallbacksAndMessages(null);
            instance = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        MessageExecutor.handleMessage(msg);
    }
}
