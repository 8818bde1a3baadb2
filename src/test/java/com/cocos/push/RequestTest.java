/*
 * Exercises the client's tag, alias, register and stop requests and checks the callback strings
 * Recorder logs for each. One test fakes the server's reply with a broadcast, so the mapping from
 * reply to callback is tested without a session. Two tests issue requests before the session
 * exists, or across a service restart, and expect them to complete once the app registers.
 */
package com.cocos.push;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cocos.push.client.CCPushProxy;

import java.util.Arrays;

import org.junit.Test;

public class RequestTest extends PushTestBase {

    @Test
    public void tagsAreSetAndDeleted() {
        startPush();
        CCPushProxy.setTags(app, Arrays.asList("a", "b"));
        assertTrue(await("onSetTags 0 null [a, b]"));
        CCPushProxy.deleteTags(app, Arrays.asList("a"));
        assertTrue(await("onDelTags 0 null [a]"));
    }

    @Test
    public void invalidTagsAndAliasAreRefusedWithoutReachingTheServer() {
        startPush();
        // The space in "a b" makes the request fail with 10001, and the callback reports the full
        // list it was given.
        CCPushProxy.setTags(app, Arrays.asList("ok", "a b"));
        assertTrue(await("onSetTags 10001 null [ok, a b]"));
        CCPushProxy.setAlias(app, "bad alias!");
        assertTrue(await("onSetAccount 10001 bad alias!"));
        // No 1004 or 1005 package reached the server, so both refusals happened on the phone.
        assertTrue(server.received(1004).isEmpty() && server.received(1005).isEmpty());
    }

    @Test
    public void serverRefusedTagsAreReportedAsInvalid() {
        // No startPush here; the broadcast alone stands in for a server reply. Its ret_code 5 with
        // succeed ["a"] and failed ["b"] must come out as retcode 0, invalid [b], valid [a].
        app.sendBroadcast(new Intent("com.cocos.push.service.action.RECEIVE").putExtra("send_flag", 2).putExtra("msg_id", 1004)
                .putExtra("package_body", "{\"ret_code\":5,\"cmd\":\"set\",\"succeed_tags\":[\"a\"],\"failed_tags\":[\"b\"]}"));
        assertTrue(await("onSetTags 0 [b] [a]"));
    }

    @Test
    public void aliasIsSetAndDeleted() {
        startPush();
        CCPushProxy.setAlias(app, "alice_1");
        assertTrue(await("onSetAccount 0 alice_1"));
        // Setting an empty alias is reported as a deletion through onDelAccount.
        CCPushProxy.setAlias(app, "");
        assertTrue(await("onDelAccount 0"));
    }

    @Test
    public void registerAndStopPush() {
        startPush();
        CCPushProxy.registerPush(app);
        assertTrue(await("onStartPush 0"));
        CCPushProxy.stopPush(app);
        assertTrue(await("onStopPush 0"));
    }

    @Test
    public void requestsMadeBeforeTheSessionAreSentOnceRegistered() {
        // No wait for registration, so the tag and alias requests are made while the session is
        // still being built.
        CCPushProxy.startPush(app, true);
        CCPushProxy.setTags(app, Arrays.asList("early"));
        CCPushProxy.setAlias(app, "early_bird");
        assertTrue(await("onSetTags 0 null [early]"));
        assertTrue(await("onSetAccount 0 early_bird"));
    }

    @Test
    public void pendingRequestsAreKeptAcrossAServiceRestart() {
        // Port 1 makes every connect fail, so the alias request stays pending when the service is
        // destroyed. Restarting with the real port must still deliver it.
        phone.server(1);
        CCPushProxy.startPush(app, true);
        CCPushProxy.setAlias(app, "kept");
        phone.run(500);
        phone.destroyService();
        phone.server(server.getPort());
        CCPushProxy.startPush(app, true);
        assertTrue(await("onSetAccount 0 kept"));
    }
}
