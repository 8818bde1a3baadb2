/*
 * Schedules one-shot and repeating local reminders on a Handler, and when one fires it either
 * broadcasts straight to the target package or asks that package to show a notification. schedule
 * and loadCachedTimers do their ImageLoader work on a background thread through
 * PushMethod.runInBackground. They then post message what 1 or 2 to the handler, which computes a
 * delay from getTriggerTime, queues a what-11 message whose obj is the LocalTimer, and records the
 * timer in the static cachedTimers list. cancel and removeByPackage take timers out of that list
 * and drop their pending what-11 messages. They then run the ImageLoader delete calls in the
 * background.
 */
package com.cocos.push.service.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cocos.push.service.CCPushService;
import com.cocos.push.service.PushMethod;
import com.cocos.push.service.model.LocalTimer;

import java.util.ArrayList;
import java.util.Date;

/**
 * 定时提醒管理类
 */
public final class LocalTimerManager {

    /** 全局的上下文环境 */
    private Context context;

    /**
     * Single shared instance; the Context given on the first getInstance call is the one kept, and
     * arguments to later calls are ignored.
     */
    private static LocalTimerManager sInstance;

    private LocalTimerManager(final Context context) {
        super();
        this.context = context;
    }

    /**
     * Synchronized so two threads making the first call cannot build two managers with two
     * handlers.
     */
    public static synchronized LocalTimerManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalTimerManager(context);
        }
        return sInstance;
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first calls getInstance, and all three cases run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 添加定时
                    // arg1 is 1 only when the save in schedule returned true; a failed save leaves
                    // the timer unqueued and uncached.
                    if (msg.arg1 == 1) {
                        final LocalTimer localTimer = (LocalTimer) msg.obj;

                        long now = new Date().getTime();
                        // Delay in milliseconds: a trigger at 10:00:00 read at 09:59:30 gives
                        // 30000.
                        long delay = localTimer.getTriggerTime() - now;
                        // A repeating timer that is already due is not dropped; a delay of -5000
                        // becomes 30000.
                        if (localTimer.isRepeat() && delay <= 0) {
                            // 重复定时提醒，时间已到，则延迟30秒后再发
                            delay = 30 * 1000;
                        }
                        if (delay > 0) {
                            // 延时，到了日期时间后提醒用户
                            Message delayedmsg = handler.obtainMessage(11);
                            delayedmsg.obj = localTimer;

                            // 先移除同样的延时消息，再重新延时
                            handler.removeMessages(11, localTimer);

                            handler.sendMessageDelayed(delayedmsg, delay);

                            if (cachedTimers == null) {
                                cachedTimers = new ArrayList<>();
                            }
                            cachedTimers.add(localTimer);
                        } else {
                            // A one-shot timer whose time has passed is handed to cancel, which
                            // drops any equal cached copy and deletes the stored record.
                            cancel(localTimer);
                        }
                    }
                    break;

                // Delivered by loadCachedTimers; a null or empty list does nothing, and each timer
                // gets the same delay rules as in case 1.
                case 2: // 恢复本地缓存的定时
                    @SuppressWarnings("unchecked")
                    ArrayList<LocalTimer> localTimers = (ArrayList<LocalTimer>) msg.obj;
                    if (localTimers != null && localTimers.size() > 0) {
                        // 当前时间
                        long now = new Date().getTime();

                        if (cachedTimers == null) {
                            cachedTimers = new ArrayList<>();
                        }
                        for (int i = 0; i < localTimers.size(); i++) {
                            LocalTimer localTimer = localTimers.get(i);

                            long delayTime = localTimer.getTriggerTime() - now;

                            if (localTimer.isRepeat() && delayTime <= 0) {
                                // 重复定时提醒，时间已到，则延迟30秒后再发
                                delayTime = 30 * 1000;
                            }

                            if (delayTime > 0) {
                                // 延时，到了日期时间后提醒用户
                                Message delayedmsg = handler.obtainMessage(11);
                                delayedmsg.obj = localTimer;

                                // 先移除同样的延时消息，防止重复
                                handler.removeMessages(11, localTimer);

                                handler.sendMessageDelayed(delayedmsg, delayTime);
                                cachedTimers.add(localTimer);
                            } else {
                                cancel(localTimer);
                            }
                        }
                        // Empties only the list that was passed in; the timers stay referenced by
                        // cachedTimers and by their queued messages.
                        localTimers.clear();
                    }
                    break;

                // Fires when a queued delay ends; cancel runs first, so even a repeating timer
                // leaves the cache and storage, and nothing in this branch queues it again.
                case 11: // 定时到达
                    final LocalTimer localTimer = (LocalTimer) msg.obj;
                    // Logger.error always writes to the log file and writes to logcat only in
                    // debug mode.
                    Logger.error("CCLocalTimerManager handleMessage() localTimer come. ");
                    if (localTimer != null) {
                        cancel(localTimer);
                        if (!TextUtils.isEmpty(localTimer.getGamePkg())) {
                            // If the package is not installed, the timer is dropped silently
                            // because it was already cancelled above.
                            if (PushMethod.isPackageInstalled(CCPushService.appContext, localTimer.getGamePkg())) {
                                boolean isPkgActive = PushMethod.isPackageRunningTop(CCPushService.appContext, localTimer.getGamePkg());
                                // A target running in the foreground gets a RECEIVE broadcast
                                // carrying the custom param; otherwise it is asked to show a
                                // notification.
                                if (isPkgActive) {
                                    // 直接广播给目标应用
                                    Intent intent = new Intent();
                                    intent.setAction("com.cocos.push.service.action.RECEIVE");
                                    intent.putExtra("send_flag", 2);
                                    intent.putExtra("error_code", 0);
                                    intent.putExtra("msg_id", 601);
                                    intent.putExtra("package_body", "");
                                    intent.putExtra("notify_custom_param", localTimer.getCustomParam());
                                    intent.setPackage(localTimer.getGamePkg());
                                    context.sendBroadcast(intent);
                                } else {
                                    // An empty title falls back to the app label of the target
                                    // package.
                                    String title = TextUtils.isEmpty(localTimer.getTitle()) ? PushMethod.getAppLabel(CCPushService.appContext, localTimer.getGamePkg()) : localTimer.getTitle();
                                    // 通知目标应用显示通知栏提醒
                                    Intent intent = new Intent();
                                    intent.setAction("com.cocos.push.service.action.notification.SHOW");
                                    intent.putExtra("is_local_timer", true);
                                    intent.putExtra("notify_title", title);
                                    intent.putExtra("notify_text", localTimer.getText());
                                    intent.putExtra("notify_custom_param", localTimer.getCustomParam());
                                    intent.putExtra("package", localTimer.getGamePkg());
                                    intent.putExtra("notify_on_click_open_url", "");
                                    intent.putExtra("notify_on_click_confirm", false);
                                    intent.putExtra("notify_alert_sound", true);
                                    intent.putExtra("notify_alert_vibrate", true);
                                    intent.putExtra("notify_alert_delete", true);
                                    // setPackage limits the broadcast to the target app.
                                    intent.setPackage(localTimer.getGamePkg());
                                    context.sendBroadcast(intent);
                                }
                            }
                        } else {
                            Logger.error("CCLocalTimerManager handleMessage() WHAT_LOCAL_TIMER getGamePkg is null");
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Always posts what 1 back to the handler, with arg1 set to 1 only when
     * ImageLoader.saveLocalTimer returns true, so only saved timers get queued.
     */
    public void schedule(final LocalTimer localTimer) {
        PushMethod.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean addScheduleResult = ImageLoader.saveLocalTimer(context, localTimer);

                Message rescheduledmsg = handler.obtainMessage(1);
                rescheduledmsg.arg1 = 0; // 进行定时提醒失败
                rescheduledmsg.obj = localTimer;
                if (addScheduleResult) {
                    rescheduledmsg.arg1 = 1; // 成功定时
                }
                handler.sendMessage(rescheduledmsg);
            }
        });
    }

    /**
     * Holds the timers that have a pending what-11 message; it is created lazily in the handler
     * and trimmed by cancel and removeByPackage.
     */
    public static volatile ArrayList<LocalTimer> cachedTimers;

    /**
     * Removes at most the first cached timer whose trigger time, package, param, title and text
     * all match, then deletes the stored record in the background whether or not a match was
     * found.
     */
    public void cancel(final LocalTimer localTimer) {
        if (cachedTimers != null && cachedTimers.size() > 0) {
            for (int i = 0; i < cachedTimers.size(); i++) {
                // A localTimer with a null package never matches, because the comparison requires
                // getGamePkg to be non-null.
                LocalTimer cachedTimer = cachedTimers.get(i);

                // 时间、包名、参数、标题、内容均相同才视为同一定时
                boolean sameTimer = (localTimer == null && cachedTimer == null)
                        || (localTimer != null && cachedTimer != null
                        && localTimer.getTriggerTime() == cachedTimer.getTriggerTime()
                        && localTimer.getGamePkg() != null && localTimer.getGamePkg().equals(cachedTimer.getGamePkg())
                        && (localTimer.getCustomParam() == null && cachedTimer.getCustomParam() == null
                                || localTimer.getCustomParam() != null && localTimer.getCustomParam().equals(cachedTimer.getCustomParam()))
                        && (localTimer.getTitle() == null && cachedTimer.getTitle() == null
                                || localTimer.getTitle() != null && localTimer.getTitle().equals(cachedTimer.getTitle()))
                        && (localTimer.getText() == null && cachedTimer.getText() == null
                                || localTimer.getText() != null && localTimer.getText().equals(cachedTimer.getText())));

                if (sameTimer) {
                    // Uses the cached instance rather than the argument, because removeMessages
                    // matches obj by identity and the argument may be a different object with
                    // equal fields.
                    handler.removeMessages(11, cachedTimers.get(i));
                    // Removing inside the loop is fine here because break ends the loop; further
                    // equal entries stay cached.
                    cachedTimers.remove(i);
                    break;
                }
            }
        }

        PushMethod.runInBackground(new Runnable() {
            @Override
            public void run() {
                ImageLoader.deleteLocalTimer(context, localTimer);
            }
        });
    }

    /**
     * 根据游戏包名移除定时
     *
     * @param targetAppPkg
     */
    public void removeByPackage(final String targetAppPkg) {
        // Unlike cancel, this removes every timer of the package and not only the first.
        if (cachedTimers != null) {
            // Walks backwards so remove(i) does not shift an unvisited element into the slot just
            // checked.
            for (int i = cachedTimers.size() - 1; i >= 0; i--) {
                LocalTimer cachedTimer = cachedTimers.get(i);
                // TextUtils.equals treats two nulls as equal, so a null package removes timers
                // that have a null package.
                if (cachedTimer != null && TextUtils.equals(targetAppPkg, cachedTimer.getGamePkg())) {
                    handler.removeMessages(11, cachedTimer);
                    cachedTimers.remove(i);
                }
            }
        }

        // The deletion by package runs even when cachedTimers is null.
        PushMethod.runInBackground(new Runnable() {
            @Override
            public void run() {
                // 通过包名移除
                ImageLoader.deleteLocalTimers(context, targetAppPkg);
            }
        });
    }

    /**
     * 初始化本地缓存的定时
     */
    public void loadCachedTimers() {
        // Reads the stored timers in the background and posts them as what 2, so they are queued
        // on the handler's thread.
        PushMethod.runInBackground(new Runnable() {
            @Override
            public void run() {
                final ArrayList<LocalTimer> localTimers = ImageLoader.loadLocalTimers(context);
                Message restoremsg = handler.obtainMessage(2);
                restoremsg.obj = localTimers;
                handler.sendMessage(restoremsg);
            }
        });
    }
}
