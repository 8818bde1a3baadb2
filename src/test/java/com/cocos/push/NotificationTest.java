/*
 * Drives pushed notifications end to end: the server pushes a title and text with an options JSON,
 * and the phone runs until the app posts a notification. The tests then check the acknowledgement,
 * what is stored, the flags and defaults, the silent window, icon caching and click handling.
 * Tapping is simulated by sending the notification's contentIntent. After a tap, the tests read
 * the started activity and the feedback upload the server got on /api/push_gather.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.cocos.push.client.CCPushProxy;
import com.cocos.push.service.manager.ImageLoader;
import com.tellerio.push.message.FeedbackDao;

import java.util.Calendar;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotificationTest extends PushTestBase {

    /**
     * Runs the phone up to 10 s until a notification appears and returns the first one shown()
     * lists; a null options argument means no options. Because shown() lists every active
     * notification, a test that needs a later one must clear earlier ones first.
     */
    private Notification pushNotification(String msgid, String options) throws Exception {
        server.push("PKQ10086", pkg, msgid, new JSONObject().put("title", "Hi").put("msg", "Come back"), options);
        assertTrue(phone.runUntil(() -> shown().size() > 0, 10000));
        return shown().get(0);
    }

    @Test
    public void notificationIsAcknowledgedStoredAndShownWithItsOptions() throws Exception {
        startPush();
        // With sound "no", vibrate "yes" and delete "no", the expected result is FLAG_NO_CLEAR as
        // the only flag, and vibration without sound.
        Notification n = pushNotification("n1", "{\"alert\":{\"sound\":\"no\",\"vibrate\":\"yes\",\"delete\":\"no\"}}");
        assertTrue(awaitPackage(1006, "\"msgid\":\"n1\""));
        assertNotNull(FeedbackDao.getInstance().getFeedbackContent(app, "n1"));
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.FLAG_NO_CLEAR, n.flags);
        // Masking with SOUND|VIBRATE ignores other default bits, so defaults of VIBRATE|LIGHTS
        // would still pass.
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertNotNull(n.contentView);
    }

    @Test
    public void customIconIsFetchedCachedAndShown() throws Exception {
        startPush();
        String icon = "https://push.intf.service.example/icons/n6.png";
        pushNotification("n6", "{\"icon\":\"" + icon + "\"}");
        assertNotNull(ImageLoader.loadBitmap(app, icon));
        // One HTTP hit for the icon path means the loadBitmap call above was served from the
        // cache, not fetched again.
        assertTrue(server.http("/icons/n6.png").size() == 1);
    }

    @Test
    public void repeatedMessageIdIsAcknowledgedButShownOnce() throws Exception {
        startPush();
        pushNotification("n2", null);
        server.push("PKQ10086", pkg, "n2", new JSONObject().put("title", "Hi").put("msg", "again"), null);
        // Both 1006 acknowledgements arrive; the extra 500 ms gives a second notification time to
        // appear if the duplicate were shown.
        assertTrue(phone.runUntil(() -> server.received(1006).size() == 2, 10000));
        phone.run(500);
        assertEquals(1, shown().size());
    }

    @Test
    public void silentWindowIsSetQueriedAndMutesNotifications() throws Exception {
        startPush();
        // Command 6 with operate type 1 and the window 0:00–23:59, which covers the whole day; the
        // copy at 141 differs only in operate type 2.
        Intent set = new Intent("cocos.push.service").setPackage(pkg).putExtra("command", 6)
                .putExtra("silentTimeOperateType", 1).putExtra("package", pkg).putExtra("silentTime", new int[] { 0, 0, 23, 59 });
        app.startService(set);
        app.startService(new Intent(set).putExtra("silentTimeOperateType", 2));
        // Each of the two commands must answer with a 602 broadcast carrying error_code 0.
        assertTrue(phone.runUntil(() -> broadcasts.stream().filter(i -> i.getIntExtra("msg_id", 0) == 602
                && i.getIntExtra("error_code", -1) == 0).count() == 2, 10000));
        Notification n = pushNotification("n3", null);
        assertEquals(0, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // At 14:xx this sets 15:00 to 14:59, which wraps midnight and still covers the current
        // time; at 23:xx, (23+1)%24 gives 0:00–23:59.
        app.startService(new Intent(set).putExtra("silentTime", new int[] { (hour + 1) % 24, 0, hour, 59 })); // across midnight
        assertTrue(phone.runUntil(() -> broadcasts.stream().filter(i -> i.getIntExtra("msg_id", 0) == 602).count() == 3, 10000));
        // Clears n3 so that shown().get(0) in the helper returns the new n7 notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        n = pushNotification("n7", null);
        assertEquals(0, n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    }

    @Test
    public void notificationIsShownWhenTheBuilderMakesNoContentView() throws Exception {
        // With target SDK 26 the builder yields no contentView; the notification must still be
        // posted, just with a null contentView.
        app.getApplicationInfo().targetSdkVersion = 26;
        startPush();
        assertNull(pushNotification("n8", null).contentView);
    }

    @Test
    public void clickOpensTheAppWithItsParamsAndUploadsFeedback() throws Exception {
        startPush();
        Notification n = pushNotification("n4", "{\"params\":{\"level\":3}}");
        n.contentIntent.send();
        assertTrue(phone.runUntil(() -> server.http("/api/push_gather").size() > 0, 10000));
        JSONObject feedback = new JSONObject(server.http("/api/push_gather").get(0));
        assertEquals("n4", feedback.getString("msgid"));
        assertEquals("app", feedback.getJSONObject("gather").getString("openType"));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(3, CCPushProxy.getParamsFromIntent(launched).getInt("level"));
        // After the tap the notification must be gone from the bar.
        assertEquals(0, shown().size());
    }

    @Test
    public void clickOnUrlAsksFirstThenOpensTheBrowser() throws Exception {
        startPush();
        Notification n = pushNotification("n5", "{\"on_click\":{\"open_url\":{\"url\":\"www.example.com/a\",\"confirm\":\"yes\"}}}");
        n.contentIntent.send();
        assertTrue(phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog's text must match this exact string before its positive button is
        // pressed.
        assertEquals("是否打开网页？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(phone.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        assertEquals("http://www.example.com/a", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(phone.runUntil(() -> server.http("/api/push_gather").size() > 0, 10000));
        assertTrue(server.http("/api/push_gather").get(0).contains("browser"));
    }

    @Test
    public void clickOnAnHttpsUrlOpensItAsGiven() throws Exception {
        startPush();
        // With confirm "no", no dialog is awaited, and an https URL must keep its scheme
        // unchanged.
        Notification n = pushNotification("n9", "{\"on_click\":{\"open_url\":{\"url\":\"https://www.example.com/b\",\"confirm\":\"no\"}}}");
        n.contentIntent.send();
        assertTrue(phone.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        assertEquals("https://www.example.com/b", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
