/*
 * Checks how app messages and instant messages travel between the loopback push server and the
 * app's receiver callbacks. Each test first runs startPush, so the app is registered before the
 * server pushes anything. The assertions read two sources: the recorded callback strings in calls,
 * and the package bodies the server received, grouped by message id. Waiting is done by running
 * the phone until a condition holds, so the service's posted work and alarms actually execute.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import com.cocos.push.client.CCPushProxy;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class MessageTest extends PushTestBase {

    @Test
    public void appMessageReachesTheRunningApp() throws Exception {
        startPush();
        server.push("PKQ10086", pkg, "a1", new JSONObject().put("appmsg", "hello"), null);
        assertTrue(await("onMessage hello"));
    }

    @Test
    public void appMessageForAStoppedAppIsCachedUntilItsNextStart() throws Exception {
        startPush();
        // An empty running-process list makes the app look stopped, so the pushed message must not
        // go straight to onMessage.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        server.push("PKQ10086", pkg, "a2", new JSONObject().put("appmsg", "later"), null);
        // The 1006 package naming a2 shows the service took the message even though no callback
        // has fired yet.
        assertTrue(awaitPackage(1006, "a2"));
        phone.run(300);
        assertFalse(calls.contains("onMessage later"));
        // Starting push again stands for the app's next start, at which point the cached message
        // must be handed over.
        CCPushProxy.startPush(app, true);
        assertTrue(await("onMessage later"));
        // A further start must not replay it, so exactly one "onMessage later" may appear in
        // calls.
        CCPushProxy.startPush(app, true);
        phone.run(300);
        assertEquals(1, calls.stream().filter("onMessage later"::equals).count());
    }

    @Test
    public void pushWithoutPackageIsTakenByTheAppWithThatAppId() throws Exception {
        startPush();
        // Both pushes carry an empty package name, so only the appid decides delivery; startPush
        // registered the app as PKQ10086.
        server.push("OTHER", "", "v1", new JSONObject().put("appmsg", "not mine"), null);
        server.push("PKQ10086", "", "v2", new JSONObject().put("appmsg", "mine"), null);
        assertTrue(await("onMessage mine"));
        assertFalse(calls.contains("onMessage not mine"));
    }

    @Test
    public void imIsSentAndReceived() throws Exception {
        startPush();
        assertEquals(0, CCPushProxy.sendImRequest(app, 5000, "bob", "hi bob", "fp1"));
        assertTrue(await("onSendImMessage bob 0 ok"));
        JSONObject request = new JSONObject(server.received(1007).get(0));
        assertEquals("hi bob", request.getString("msg_content"));
        assertEquals("bob", request.getJSONArray("receiver_target").getString(0));
        assertEquals(0, CCPushProxy.sendPushRequest(app, true, 60, "carol", "m7", "reply"));
        assertTrue(await("onSendImMessage carol 0 ok"));
        // An empty message body makes sendImRequest return 10001 instead of 0.
        assertEquals(10001, CCPushProxy.sendImRequest(app, 5000, "bob", "", "fp2"));

        server.push("PKQ10086", pkg, "i1", new JSONObject().put("im",
                new JSONObject().put("msg_content", "hi alice").put("sender", "bob")), null);
        assertTrue(await("onReceiveImMessage bob hi alice"));
        // The received IM is acknowledged to the server with a 1006 package whose body contains
        // "type":2.
        assertTrue(awaitPackage(1006, "\"type\":2"));
    }
}
