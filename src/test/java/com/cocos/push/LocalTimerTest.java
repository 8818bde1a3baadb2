/*
 * Robolectric tests for local timed notifications, driven through CCPushProxy and service intents.
 * They check that a due timer posts a notification while the game is in the background but reaches
 * the app when the game is on top. They also check that a click opens AppActivity with the custom
 * parameter, that bad input is refused, that timers survive a service restart, and that command 5
 * cancels only the named package's timers.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.cocos.push.client.CCPushProxy;
import com.cocos.push.service.manager.LocalTimerManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LocalTimerTest extends PushTestBase {

    /**
     * Formats now plus the given seconds in local time as yyyy-MM-dd HH:mm:ss. At 12:00:00,
     * inSeconds(3) gives 12:00:03 that day and inSeconds(-60) gives 11:59:00. The 1000L keeps the
     * multiplication in long arithmetic.
     */
    private static String inSeconds(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
    }

    @Test
    public void dueNotificationIsPostedWhenTheAppIsNotInFront() {
        // 0 means the request was accepted; the timer falls due about three seconds later.
        assertEquals(0, CCPushProxy.sendNotification(app, "Daily", "Your energy is full", "p1", inSeconds(3)));
        phone.run(500);
        // This runs before the due time, so no notification may appear yet.
        assertEquals(0, shown().size());
        assertTrue(phone.runUntil(() -> shown().size() == 1, 10000));
        assertEquals("Daily", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void clickOnATimersNotificationOpensTheAppWithItsIdAndNoFeedback() throws Exception {
        CCPushProxy.sendNotification(app, "Lunch", "Chest is ready", "chest-7", inSeconds(3));
        assertTrue(phone.runUntil(() -> shown().size() == 1, 10000));
        // Sends the notification's content intent the way a user tap would.
        shown().get(0).contentIntent.send();
        assertTrue(phone.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("chest-7", launched.getStringExtra("customParam"));
        // A click on a timer's notification must not log an onClickNotification analytics event.
        assertFalse(ShadowLog.getLogsForTag("Analytics4Push").stream().anyMatch(l -> l.msg.contains("onClickNotification")));
    }

    @Test
    public void dueTimerReachesTheAppInFront() {
        // A running task whose top activity belongs to the game makes the app count as in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, "org.cocos2dx.lua.AppActivity");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        Calendar now = Calendar.getInstance();
        // Schedules for the current hour, minute and second, passing 2 as the last argument.
        assertEquals(0, CCPushProxy.scheduleTimer(app, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND), 2));
        assertTrue(await("onLocalTimer null"));
        // With the app in front, the timer goes to the app, so no notification is posted.
        assertEquals(0, shown().size());
    }

    @Test
    public void invalidTimedNotificationsAreRefused() {
        // Each of these calls breaks one rule: an empty text, a time in the past, or a time that
        // cannot be parsed. Each is refused with 10001.
        assertEquals(10001, CCPushProxy.sendNotification(app, "Daily", "", "p3", inSeconds(60)));
        assertEquals(10001, CCPushProxy.sendNotification(app, "Daily", "late", "p3", inSeconds(-60)));
        assertEquals(10001, CCPushProxy.sendNotification(app, "Daily", "when?", "p3", "tomorrow"));
        // Refused requests start no service.
        assertTrue(shadowOf(app).peekNextStartedService() == null);
    }

    @Test
    public void timersAreKeptAcrossAServiceRestart() throws Exception {
        // due well after the restart: a timer already past due when the service restores it is dropped
        CCPushProxy.sendNotification(app, "Daily", "Your energy is full", "p4", inSeconds(6));
        phone.run(500);
        phone.destroyService();
        // the service's process ends with it (onDestroy kills it), and the timers it had queued with it
        Field handler = LocalTimerManager.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(LocalTimerManager.getInstance(app))).removeCallbacksAndMessages(null);
        // The restarted service must restore the saved timer, which fires about six seconds after
        // it was set.
        CCPushProxy.startPush(app, true);
        assertTrue(phone.runUntil(() -> shown().size() == 1, 12000));
    }

    @Test
    public void command5CancelsTheAppsTimers() {
        PackageInfo other = new PackageInfo();
        other.packageName = "other.game";
        shadowOf(app.getPackageManager()).installPackage(other);
        // This game's timer is due in two seconds.
        CCPushProxy.sendNotification(app, "Daily", "Your energy is full", "p5", inSeconds(2));
        // Command 4 with a package, time and title queues a timer for the other game.
        app.startService(new Intent("cocos.push.service").setPackage(pkg).putExtra("command", 4)
                .putExtra("package", "other.game").putExtra("time", System.currentTimeMillis() + 2000).putExtra("notifyTitle", "Other"));
        phone.run(300);
        // Command 5 with cancel type 2 targets this game's timers only.
        app.startService(new Intent("cocos.push.service").setPackage(pkg).putExtra("command", 5)
                .putExtra("localTimerCancelType", 2).putExtra("package", pkg));
        assertFalse(phone.runUntil(() -> shown().stream().anyMatch(n -> "Daily".equals(n.extras.getString(Notification.EXTRA_TITLE))), 4000));
        // the other game's timer is kept
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "other.game".equals(i.getPackage())));
    }
}
