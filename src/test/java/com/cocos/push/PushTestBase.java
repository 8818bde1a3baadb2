/*
 * Gives every test a fresh phone and a fresh push server on loopback. Before each test it nulls
 * the listed classes' static references, forces two upload flags to true, creates the phone host
 * and points the app at the server. It also registers a Recorder, which turns each receiver
 * callback into a string in calls and keeps each broadcast in broadcasts. Tests call startPush
 * first and then wait through await, awaitPackage or phone.runUntil. After each test, stopPhone
 * destroys the service before stopping the server.
 */
package com.cocos.push;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;

import com.cocos.CCPushRecevier;
import com.cocos.push.client.CCPushProxy;
import com.cocos.push.service.MainThreadHandler;
import com.cocos.push.service.dao.AppMsgDbHelper;
import com.cocos.push.service.manager.DeviceIdProvider;
import com.cocos.push.service.manager.ImageLoader;
import com.cocos.push.service.manager.LocalTimerManager;
import com.cocos.push.service.manager.NetworkState;
import com.cocos.push.service.manager.NotifyIconManager;
import com.cocos.push.service.manager.PackageSender;
import com.cocos.push.service.manager.ScheduledNotifier;
import com.cocos.push.service.sync.AppSyncManager;
import com.cocos.push.service.sync.ServerListFetcher;
import com.tellerio.push.analytics.EventUploader;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.PhoneHost;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServer;

/** Each test is a fresh app process on a phone with the push server replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {

    protected PhoneHost phone;
    protected PushServer server;
    protected Application app;
    protected String pkg;
    /** what the app's CCPushRecevier subclass was told, e.g. "onSetTags 0 null [a, b]" */
    protected final List<String> calls = new CopyOnWriteArrayList<>();
    protected final List<Intent> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void startPhone() throws Exception {
        // Static singletons in these classes would otherwise carry over from an earlier test in
        // the same JVM. Only non-final, non-primitive statics are nulled, because Field.set(null,
        // null) fails on a final field and on a primitive one.
        for (Class<?> c : new Class<?>[] { com.cocos.push.service.TimerManager.class, LocalTimerManager.class,
                ScheduledNotifier.class, NotifyIconManager.class, AppSyncManager.class, ServerListFetcher.class,
                PackageSender.class, NetworkState.class, DeviceIdProvider.class, MainThreadHandler.class,
                AppMsgDbHelper.class, ImageLoader.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Both flags are set to true before each test, whatever an earlier test left them at.
        for (String idle : new String[] { "eventIdle", "feedbackIdle" }) {
            Field f = EventUploader.class.getDeclaredField(idle);
            f.setAccessible(true);
            f.set(null, true);
        }
        // PhoneHost must exist before anything else uses the app, because its constructor syncs
        // the clock, the network and the permissions.
        phone = new PhoneHost();
        app = phone.app;
        pkg = app.getPackageName();
        server = new PushServer();
        // An interval of 1 lets tests waiting for repeated 1002 packages finish quickly; a test
        // may raise it before startPush, as UpkeepTest does with 600.
        server.interval = 1;
        phone.server(server.getPort());
        IntentFilter filter = new IntentFilter();
        // One filter covers all three actions, so a single Recorder sees every push broadcast.
        for (String action : new String[] { "RECEIVE", "MESSAGE", "MESSAGE_V2" }) {
            filter.addAction("com.cocos.push.service.action." + action);
        }
        app.registerReceiver(new Recorder(), filter);
    }

    @After
    public void stopPhone() {
        // The service is destroyed before the server stops.
        phone.destroyService();
        server.stop();
    }

    /** Starts push as the app does and runs until the server has registered the app. */
    protected void startPush() {
        CCPushProxy.startPush(app, true);
        // Waits up to 15 s; a test that must act before registration calls CCPushProxy.startPush
        // directly instead.
        assertTrue(phone.runUntil(() -> ImageLoader.isPkgRegistered(app, pkg), 15000));
    }

    protected boolean await(String call) {
        return phone.runUntil(() -> calls.contains(call), 10000);
    }

    protected boolean awaitPackage(int msgId, String part) {
        // Null bodies are skipped, so a package received without a body never matches.
        return phone.runUntil(() -> server.received(msgId).stream().anyMatch(b -> b != null && b.contains(part)), 10000);
    }

    /** Notifications the app posted, without the service's own (startForeground). */
    protected List<Notification> shown() {
        List<Notification> out = new ArrayList<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // The service's foreground notification carries FLAG_FOREGROUND_SERVICE and is
            // filtered out, so index 0 is the app's own notification.
            if ((n.getNotification().flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) {
                out.add(n.getNotification());
            }
        }
        return out;
    }

    /**
     * Records each intent before calling super.onReceive; the on* overrides then log whichever
     * callbacks the base receiver invokes.
     */
    class Recorder extends CCPushRecevier {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            super.onReceive(context, intent);
        }

        /**
         * Joins the parts with single spaces through StringBuilder.append(Object), so null prints
         * as "null" and a list as its toString. For example "onSendImMessage", "bob", 0, "ok"
         * becomes "onSendImMessage bob 0 ok".
         */
        private void call(Object... parts) {
            StringBuilder sb = new StringBuilder();
            for (Object p : parts) {
                sb.append(sb.length() == 0 ? "" : " ").append(p);
            }
            calls.add(sb.toString());
        }

        public void onStartPush(Context c, int retcode) { call("onStartPush", retcode); }
        public void onStopPush(Context c, int retcode) { call("onStopPush", retcode); }
        public void onMessage(Context c, String data) { call("onMessage", data); }
        public void onSetTags(Context c, int retcode, List<String> invalid, List<String> valid) { call("onSetTags", retcode, invalid, valid); }
        public void onDelTags(Context c, int retcode, List<String> invalid, List<String> valid) { call("onDelTags", retcode, invalid, valid); }
        public void onSetAccount(Context c, int retcode, String account) { call("onSetAccount", retcode, account); }
        public void onDelAccount(Context c, int retcode) { call("onDelAccount", retcode); }
        public void onReceiveImMessage(Context c, String from, String msg) { call("onReceiveImMessage", from, msg); }
        public void onSendImMessage(Context c, String to, int retcode, String reason) { call("onSendImMessage", to, retcode, reason); }
        public void onLocalTimer(Context c, String param) { call("onLocalTimer", param); }
    }
}
