/*
 * Stores a daily time window per target package, reports each store or query result through a
 * silent broadcast, and checks whether the current clock time falls inside that window.
 * scheduleNotification and queryStatus call ImageLoader on a background thread and post the
 * returned Boolean as message what 1 or 2. The handler turns that Boolean into a RECEIVE broadcast
 * with id 602, and the last argument tells the two commands apart. isWithinWindow reads the stored
 * window on the caller's thread.
 */
package com.cocos.push.service.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cocos.push.service.PushMethod;
import com.cocos.push.service.model.TimeWindow;

import java.util.Calendar;

/**
 * 时间段通知管理类
 */
public final class ScheduledNotifier {

    /** 全局的上下文环境 */
    private Context context;

    /**
     * Shared instance; the Context from the first getInstance call is kept.
     */
    private static ScheduledNotifier sInstance;

    private ScheduledNotifier(final Context context) {
        super();
        this.context = context;
    }

    public static synchronized ScheduledNotifier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ScheduledNotifier(context);
        }
        return sInstance;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // obj is always the Boolean posted by scheduleNotification or queryStatus.
            boolean suspended = (Boolean) msg.obj;
            switch (msg.what) {

                case 1: { // 时间段通知指令

                    // The fourth argument is 0 when ImageLoader returned true and 20 * 1000 when
                    // it returned false; the trailing 1 marks the store command.
                    PushMethod.sendSilentBroadcast(context,
                            "com.cocos.push.service.action.RECEIVE",
                            1,
                            suspended ? 0 : 20 * 1000,
                            602,
                            "",
                            PushMethod.getPackageName(context), 1);
                    break;
                }
                case 2: { // 时间段通知查询指令

                    // Same broadcast as case 1, with the trailing 2 marking a status query.
                    PushMethod.sendSilentBroadcast(context,
                            "com.cocos.push.service.action.RECEIVE",
                            1,
                            suspended ? 0 : 20 * 1000,
                            602,
                            "",
                            PushMethod.getPackageName(context), 2);
                    break;
                }
            }
        }
    };

    /**
     * 调度时间段通知指令
     *
     * @param startHour
     * @param startMinute
     * @param endHour
     * @param endMinute
     * @param targetAppPkg
     */
    public void scheduleNotification(final String targetAppPkg, final int startHour, final int startMinute, final int endHour, final int endMinute) {
        PushMethod.runInBackground(new Runnable() {
            @Override
            public void run() {

                // 保存时间段通知设置
                boolean opt = ImageLoader.saveTimeWindow(context, targetAppPkg, startHour, startMinute, endHour, endMinute);
                // Posts the result of saveTimeWindow so the broadcast is sent from the handler's
                // thread.
                Message msgTw = handler.obtainMessage(1);
                msgTw.obj = opt;
                handler.sendMessage(msgTw);
            }
        });
    }

    /**
     * 查询时间段通知的状态
     *
     * @param targetAppPkg
     */
    public void queryStatus(final String targetAppPkg) {
        PushMethod.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Posts the result of queryTimeWindow as what 2.
                boolean opt = ImageLoader.queryTimeWindow(context, targetAppPkg);
                Message msgTw = handler.obtainMessage(2);
                msgTw.obj = opt;
                handler.sendMessage(msgTw);
            }
        });
    }

    /**
     * 返回当前的系统时间是否在设置的时间段内
     *
     * @return
     */
    public boolean isWithinWindow(final String targetAppPkg) {
        // Returns false when no window is stored for the package.
        TimeWindow timeWindowInfo = ImageLoader.getTimeWindow(context, targetAppPkg);
        if (timeWindowInfo != null) {
            int startHour = timeWindowInfo.getStartHour();
            int startMinute = timeWindowInfo.getStartMinute();
            int endHour = timeWindowInfo.getEndHour();
            int endMinute = timeWindowInfo.getEndMinute();

            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // 常规逻辑
            // 第一步看是否在小时间当中,如3:30~4:30；开始钟点不早于结束钟点时，时间段可能跨过午夜,如22:00~6:00
            if (startHour <= hour && hour <= endHour || startHour >= endHour) {
                // 当前时间（time）转换成总分钟数
                int time = hour * 60 + minute;
                // 开始时间转换成总分钟数
                int startTime = startHour * 60 + startMinute;
                // 结束时间转换成总分钟数
                int endTime = endHour * 60 + endMinute;

                // 如果当前时间处于时间段内（跨午夜时在开始之后或结束之前），则返回true，否则false
                return startTime <= endTime ? (startTime <= time && time <= endTime) : (startTime <= time || time <= endTime);
            }
        }
        return false;
    }
}
