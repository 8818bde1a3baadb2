/*
 * Checks the service's upkeep: reconnecting after a network change or a failed connect, fetching
 * the server list when no address is stored, and the timer back-off sequences. It also checks the
 * service restart rules for boot, autocheck and a newer SDK, and that an UPDATE alarm runs its
 * timer. Network changes are simulated by replacing the active network and sending
 * CONNECTIVITY_ACTION.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cocos.push.client.CCPushProxy;
import com.cocos.push.service.MainThreadHandler;
import com.cocos.push.service.TimerManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class UpkeepTest extends PushTestBase {

    /**
     * A null info means no active network.
     */
    private void network(NetworkInfo info) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkLossDisconnectsAndItsReturnReconnects() {
        startPush();
        // Baseline count, so a later 1001 proves a fresh init after the network returns.
        int inits = server.received(1001).size();
        network(null);
        assertTrue(phone.runUntil(() -> server.clientCount() == 0, 5000));
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(phone.runUntil(() -> server.received(1001).size() > inits, 15000));
    }

    @Test
    public void failedConnectIsRetried() {
        // The first attempt fails against port 1; switching to the real port lets a retry
        // register, which startPush waits for.
        phone.server(1);
        CCPushProxy.startPush(app, true);
        phone.run(500);
        phone.server(server.getPort());
        startPush();
    }

    @Test
    public void withoutAnAddressSettingTheServerListIsFetched() {
        // Removing the stored address forces a request to /api/push_intf, whose query must include
        // ckid=.
        app.getSharedPreferences("cocos_push_store", 0).edit().remove("server_address").commit();
        startPush();
        assertTrue(server.http("/api/push_intf").get(0).contains("ckid="));
    }

    @Test
    public void timerBackOffSteps() {
        TimerManager timers = TimerManager.getInstance(app);
        TimerManager.TimerTask backoff = timers.new BackoffTask(app, 0);
        TimerManager.TimerTask report = timers.new ReportTask(app, 0);
        TimerManager.TimerTask poll = timers.new PollTask(app, 0);
        // Each getDelay call advances that task's step. The first poll delay falls between 1 and 5
        // s, then 10, 15, 20 and 30 s follow, after which it stays at 30.
        long first = poll.getDelay();
        assertTrue(first >= 1000 && first <= 5000);
        for (long step : new long[] { 10, 15, 20, 30, 30 }) {
            assertEquals(step * 1000, poll.getDelay());
        }
        for (long step : new long[] { 1, 3, 5, 10, 30, 30 }) {
            // Back-off goes 1, 3, 5, 10, 30 s and then holds at 30; the report task goes 1, 3, 30,
            // 60, 300 s and then holds at 300.
            assertEquals(step * 1000, backoff.getDelay());
        }
        for (long step : new long[] { 1, 3, 30, 60, 300, 300 }) {
            assertEquals(step * 1000, report.getDelay());
        }
        timers.setTaskAlarm(4); // the init retry runs as timer 4, apart from the poll timer 1
        assertTrue(MainThreadHandler.getInstance().hasMessages(104));
    }

    @Test
    public void bootAndAutocheckRestartTheServiceOnlyWhenItIsNotRunning() {
        app.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        // The boot broadcast only queues a start; run lets PhoneHost create the service.
        phone.run(100);
        assertTrue(phone.service != null);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, "com.cocos.push.service.CCPushService");
        // Lists the service as running, so AUTOCHECK must start nothing; idling the main looper
        // lets the broadcast be handled before the check.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent("com.cocos.push.service.action.AUTOCHECK"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void newerSdkInTheAppRestartsTheService() {
        startPush();
        Object running = phone.service;
        // Command 0 with a higher pushversion must lead to the old instance being destroyed and a
        // new one created.
        app.startService(new Intent("cocos.push.service").setPackage(pkg).putExtra("command", 0)
                .putExtra("apppackage", pkg).putExtra("pushversion", 17125));
        assertTrue(phone.runUntil(() -> phone.service != null && phone.service != running, 5000));
    }

    @Test
    public void updateAlarmRunsItsTimer() {
        // With an interval of 600 no heartbeat is due during startPush, so the only 1002 comes
        // from the UPDATE alarm with timerCode 102.
        server.interval = 600;
        startPush();
        assertTrue(server.received(1002).isEmpty());
        app.sendBroadcast(new Intent("com.cocos.push.service.action.UPDATE").putExtra("timerCode", 102));
        assertTrue(phone.runUntil(() -> server.received(1002).size() == 1, 5000));
    }
}
