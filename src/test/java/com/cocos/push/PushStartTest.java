/*
 * Covers the start of a push session and the status values the client can query. The first test
 * walks the whole startup: the init package, registration, repeated heartbeats, a foreground
 * notification, the heartbeat strategy stored from a reply, and the HTTP gather and event uploads.
 * The other tests check the state getters before and after startPush, and the status broadcasts
 * sent while connecting and after the server disappears.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cocos.CCPush;
import com.cocos.push.client.CCPushProxy;
import com.cocos.push.service.manager.ImageLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class PushStartTest extends PushTestBase {

    @Test
    public void startPushConnectsRegistersBeatsAndSyncs() throws Exception {
        startPush();
        // 1001 is the first package of the session, carrying the SDK version and a non-empty
        // device id.
        JSONObject init = new JSONObject(server.received(1001).get(0));
        assertEquals("1.2.4", init.getString("ver"));
        assertTrue(init.getString("dvid").length() > 0);
        JSONObject register = new JSONObject(server.received(1003).get(0));
        assertEquals("register", register.getString("action"));
        assertEquals(pkg, register.getString("pkg"));
        assertEquals("PKQ10086", register.getString("appid"));
        // At least two 1002 packages are needed to show heartbeats repeat, not just one sent.
        assertTrue(phone.runUntil(() -> server.received(1002).size() >= 2, 10000));
        // A nonzero last foreground id shows the service went foreground.
        assertNotEquals(0, shadowOf(phone.service.get()).getLastForegroundNotificationId());
        server.interval = 7; // a heartbeat reply's strategy replaces the stored one
        // The stored interval only changes after a later heartbeat reply carries 7, hence the
        // wait.
        assertTrue(phone.runUntil(() -> ImageLoader.getConfig(app).getInterval() == 7, 5000));
        assertTrue(phone.runUntil(() -> server.http("/api/gather").size() > 0, 10000));
        assertTrue(server.http("/api/gather").get(0).contains("\"pkg\":\"" + pkg + "\""));
        // Looks for an event upload on /p containing the event name start framed by U+001E
        // separators.
        assertTrue(phone.runUntil(() -> server.http("/p").stream().anyMatch(e -> e.contains("\u001estart\u001e")), 10000));
    }

    @Test
    public void statusQueries() throws Exception {
        // Both getters report 0 before startPush and 1 once the app is registered.
        assertEquals(0, CCPushProxy.getStatus(app));
        assertEquals(0, CCPushProxy.getPushState(app));
        startPush();
        assertEquals(1, CCPushProxy.getStatus(app));
        assertEquals(1, CCPushProxy.getPushState(app));
        assertEquals("1.2.4", CCPush.getSDKVersion());
        Intent click = new Intent().putExtra("params", "{\"level\":3}");
        assertEquals(3, CCPushProxy.getParamsFromIntent(click).getInt("level"));
        // Unparseable params give an empty JSONObject instead of an exception.
        assertEquals(0, CCPushProxy.getParamsFromIntent(new Intent().putExtra("params", "not json")).length());
    }

    @Test
    public void debugModeBroadcastsConnectionStatus() {
        List<Integer> status = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status.add(intent.getIntExtra("status", 0));
            }
        }, new IntentFilter("com.cocos.push.service.action.status"));
        startPush();
        assertTrue(phone.runUntil(() -> status.contains(1), 5000));
        server.stop();
        // Port 1 on loopback has no listener, so reconnects fail and a -1 status is expected
        // within 15 s.
        phone.server(1);
        assertTrue(phone.runUntil(() -> status.contains(-1), 15000));
    }
}
