/*
 * Immutable carrier whose four fields EventDispatcher copies into an Android Message; the
 * one-argument constructor leaves arg1 and arg2 at 0 and obj null.
 */
package com.cocos.push.service;

/**
 * 服务事件：消息类型及其参数
 */
public final class ServiceEvent {

    final int what;

    final int arg1;

    final int arg2;

    final Object obj;

    public ServiceEvent(int what) {
        this(what, 0, 0, null);
    }

    public ServiceEvent(int what, int arg1, int arg2, Object obj) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.obj = obj;
    }
}
