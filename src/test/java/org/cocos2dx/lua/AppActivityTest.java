/*
 * Runs AppActivity's static entry points and its lifecycle under Robolectric, and reads every
 * outcome from side effects rather than return values. Lua calls show up as log lines under the
 * "LuaBridge" tag, in order. Channel calls show up as log lines under "UCGameSDK" and
 * "ChannelSDK". Role data shows up as public fields of the UCGameSDK instance. Each test starts
 * from a freshly launched activity and calls idle() before reading the logs, so that work queued
 * on the main looper has run by then.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;

import cn.uc.gamesdk.UCGameSDK;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import prj.chameleon.channelapi.ChannelInterface;
import prj.chameleon.channelapi.IAccountActionListener;
import prj.chameleon.channelapi.IDispatcherCb;
import prj.chameleon.uc.UcChannelAPI;

/** The game's calls from Lua and the activity's lifecycle, launched as the launcher would, with the UC channel from the channel config. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * The first Lua call expected after a successful UC login on callback id 1. The sid is the
     * session id that UCGameSDK.getSid returns after a login, and uid and uname are empty strings.
     */
    private static final String LOGIN_OK =
            "call 1 {\"result\":\"success\",\"uid\":\"\",\"sid\":\"uc-stand-in-sid\",\"cid\":\"uc\",\"gid\":\"8\",\"uname\":\"\"}";
    /**
     * The bodies Lua gets for a plain success or failure, written after "call <id> " in the bridge
     * log.
     */
    private static final String SUCCESS = "{\"result\":\"success\"}";
    private static final String FAIL = "{\"result\":\"fail\"}";

    /**
     * defaultSDK() returns one static instance, so this is the object every other caller of
     * defaultSDK also gets. Its answer setters reset after one use, but zone and extendData keep
     * their values until they are overwritten.
     */
    private final UCGameSDK uc = UCGameSDK.defaultSDK();
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // real launch does.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Fixes the callback ids for the rest of each test. The expectations rely on them: the
        // login result arrives as "call 1", payments as "call 3" and logout as "call 4".
        AppActivity.setCallBack(1, 2, 3, 4);
        idle();
    }

    private static void idle() {
        // Runs what is queued on the main looper, so anything posted there has reached the logs
        // before an assertion reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Lua got, in order: "call id value" / "release id". */
    private static List<String> lua() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LuaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Matches the whole message exactly, so an expected string must copy the logging code's format
     * character for character. For example, doubles 100 and 50 print as "showFloatButton
     * 100.0,50.0 true".
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    /** Puts another channel in UC's place, as the channel config would. */
    private static void channel(UcChannelAPI api) throws Exception {
        // ChannelInterface.init fills this static field from the config, and every
        // ChannelInterface call delegates to it. Overwriting it sends the rest of the test's
        // channel calls to api.
        Field sdk = ChannelInterface.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        sdk.set(null, api);
    }

    private static void charge() {
        // Sends both payments before a single idle, so each test sees both results together.
        AppActivity.charge("r1", "Bob", "s1", "gold", "info", 10, 600, false, "http://127.0.0.1/cb");
        AppActivity.buy("r1", "Bob", "s1", "sword", "info", 1, 650, "p1", "http://127.0.0.1/cb");
        idle();
    }

    @Test
    public void launchInitsChannelThenEngineAndStartsPush() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The exact gpi text shows that cpId, gameId and serverId reached initSDK, along with the
        // orientation and login UI set before it.
        assertTrue(logged("UCGameSDK", "initSDK cpId=10086, gameId=20086, serverId=0, PORTRAIT, USE_WIDGET"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The game view being the first child of the content frame shows that setContentView ran.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals("uc", AppActivity.getChannelID());
        assertEquals("cocos.push.service", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void logoutAnswersTheStoredLogoutCallback() {
        // Replaces the ids set at launch, so logout must answer the fourth new id, 14, and not 4.
        AppActivity.setCallBack(11, 12, 13, 14);
        AppActivity.logout();
        idle();
        assertEquals(Arrays.asList("call 14 " + SUCCESS), lua());
    }

    @Test
    public void loginAndReLoginReportTheChannelAccount() {
        AppActivity.gameLogin();
        idle();
        // Only the next login fails. -2 makes reLogin report fail on login id 1, then the answer
        // returns to 0.
        uc.setLoginAnswer(-2);
        AppActivity.reLogin();
        idle();
        assertEquals(Arrays.asList(LOGIN_OK, "call 1 " + FAIL), lua());
        assertTrue(logged("UCGameSDK", "showFloatButton 100.0,50.0 true"));
    }

    @Test
    public void loginResponseWithANumericUidAndNoUserNameReachesLua() throws Exception {
        // This channel answers login at once with retCode 0, a numeric uid and no user_name key.
        // The expected string shows uid turned into the text "12345" and uname falling back to an
        // empty string.
        channel(new UcChannelAPI() {
            @Override
            public void login(Activity a, IDispatcherCb cb, IAccountActionListener listener) {
                try {
                    cb.onFinished(0, new JSONObject("{\"uid\":12345,\"session_id\":\"s1\",\"channel\":\"uc\"}"));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        });
        AppActivity.gameLogin();
        idle();
        assertEquals(Arrays.asList("call 1 {\"result\":\"success\",\"uid\":\"12345\",\"sid\":\"s1\",\"cid\":\"uc\",\"gid\":\"8\",\"uname\":\"\"}"),
                lua());
    }

    @Test
    public void loginResponseAndPaidOrderReachTheChannel() {
        // Both calls go straight to the channel, which logs them under ChannelSDK with a "uc"
        // prefix.
        AppActivity.onLoginRsp("{\"code\":0}");
        AppActivity.onChargeSuccess("order-1");
        idle();
        assertTrue(logged("ChannelSDK", "uc onLoginRsp: {\"code\":0}"));
        assertTrue(logged("ChannelSDK", "uc onChargeSuccess: order-1"));
    }

    @Test
    public void switchAccountFallsBackToLogoutOnUc() {
        // On UC the result comes back as a logout success on the logout id 4.
        AppActivity.switchAccount();
        idle();
        assertEquals(Arrays.asList("call 4 " + SUCCESS), lua());
    }

    @Test
    public void exitAndBackKeyContinueTheGameWhenTheUserStays() {
        // gameExit and the back key each call exitSDK. Its default answer, -703, means continue,
        // so the line is logged twice and the activity stays open.
        AppActivity.gameExit();
        idle();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertEquals(2, ShadowLog.getLogsForTag("UCGameSDK").stream().filter(l -> l.msg.equals("exitSDK -> -703")).count());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void channelWithoutExitUiGetsTheGameDialog() throws Exception {
        // A channel answering 26 (no exit UI of its own); UC itself always answers 25.
        channel(new UcChannelAPI() {
            @Override
            public void exit(Activity a, IDispatcherCb cb) {
                cb.onFinished(26, null);
            }
        });
        AppActivity.gameExit();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏吗?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void payNeedsLoginAndUnpaidOrdersFail() {
        // Trace: before login, the two payments leave Lua untouched. After gameLogin ("call 1"),
        // the same two are each answered -500, giving two "call 3" failures.
        charge();
        assertTrue(lua().isEmpty());
        AppActivity.gameLogin();
        charge();
        // Only the next pay answers 0, so this single buy gives the one "call 3" success.
        uc.setPayAnswer(0);
        AppActivity.buy("r1", "Bob", "s1", "sword", "info", 1, 650, "p1", "http://127.0.0.1/cb");
        idle();
        assertEquals(Arrays.asList(LOGIN_OK, "call 3 " + FAIL, "call 3 " + FAIL, "call 3 " + SUCCESS), lua());
        // The 650 passed as realPayMoney appears as amount=6.5 in the logged PaymentInfo, that is,
        // divided by 100.
        assertTrue(ShadowLog.getLogsForTag("UCGameSDK").stream().anyMatch(l -> l.msg.contains("amount=6.5")));
    }

    @Test
    public void enteringAServerSendsTheRoleToUc() throws Exception {
        AppActivity.gameLogin();
        // zone may still hold a value from an earlier test, because the instance is shared.
        // Clearing it lets the null check prove that a type-2 upload sends nothing.
        uc.zone = null;
        AppActivity.uploadUserInfo(2, "s9", "Zone 9", "r9", "Ann", 3, 0, 0, "");
        idle();
        assertNull(uc.zone);
        // Type 1 passes the server id s7, not the zone name, to notifyZone. It also submits
        // roleLevel as the string "30" with zoneName "Zone 7".
        AppActivity.uploadUserInfo(1, "s7", "Zone 7", "r42", "Bob", 30, 2, 100, "guild");
        idle();
        assertArrayEquals(new String[] {"s7", "r42", "Bob"}, uc.zone);
        assertEquals("loginGameRole", uc.extendDataType);
        assertEquals("{\"roleId\":\"r42\",\"roleName\":\"Bob\",\"roleLevel\":\"30\",\"zoneId\":\"s7\",\"zoneName\":\"Zone 7\"}",
                uc.extendData.toString());
    }

    @Test
    public void unsupportedAntiAddictionAndRealNameCallLuaOnceThenRelease() {
        // Each id gets exactly one "fail" call followed by a release. The toast shows retCode -1
        // with no JSON.
        AppActivity.antiAddition(7);
        AppActivity.realNameRegist(8);
        idle();
        assertEquals(Arrays.asList("call 7 fail", "release 7", "call 8 fail", "release 8"), lua());
        assertEquals("retCode=-1, json=null", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userCenterIsAskedOfTheChannel() {
        AppActivity.openUserCenter();
        idle();
        // The channel's answer is not a success, so AppActivity logs this failure line.
        assertTrue(logged("AppActivity", "open user center fail"));
    }

    @Test
    public void restartOpenUrlAndInstallSetAnAlarmThenKill() {
        // No idle is needed here, because each call has scheduled its alarm by the time it
        // returns.
        AppActivity.restartApp();
        AppActivity.openUrl("http://127.0.0.1/news");
        AppActivity.installApp("/sdcard/game.apk");
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(3, alarms.size());
        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            targets.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString());
        }
        assertTrue(targets.containsAll(Arrays.asList(AppActivity.class.getName(),
                "com.android.browser.BrowserActivity", "file:///sdcard/game.apk")));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void localIpIsTheWifiAddressReadAtLaunch() throws Exception {
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("192.168.1.23"));
        // The launch in launch() ran before the Wi-Fi address was set, so the stored value stays
        // 0.0.0.0. Only a new launch reads 192.168.1.23.
        assertEquals("0.0.0.0", AppActivity.getLocalIpAddress());
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("192.168.1.23", AppActivity.getLocalIpAddress());
    }

    @Test
    public void lifecycleReachesTheChannel() {
        // Walks every lifecycle step the channel forwards, ending with destroy, which removes UC's
        // float button.
        controller.pause().stop().restart().start().resume().newIntent(new Intent()).pause().stop().destroy();
        assertTrue(logged("UCGameSDK", "destoryFloatButton"));
    }
}
