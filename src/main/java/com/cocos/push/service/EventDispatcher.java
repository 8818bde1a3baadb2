/*
 * Copies the event's what, arg1, arg2 and obj into a Message on the shared main-thread handler,
 * queued after messages already pending.
 */
package com.cocos.push.service;

import android.os.Handler;

/**
 * 事件分发：把服务事件投递到主线程，由 MessageExecutor 依次执行
 */
public final class EventDispatcher {

    public static void dispatch(ServiceEvent event) {
        Handler handler = MainThreadHandler.getHandler();
        handler.sendMessage(handler.obtainMessage(event.what, event.arg1, event.arg2, event.obj));
    }
}
