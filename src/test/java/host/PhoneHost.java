package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.cocos.push.service.CCPushService;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the phone's part that Robolectric leaves out: network up, permissions granted, started services run,
 * due alarms fired, and the paused main looper kept in step with real time. Create it before anything else.
 */
public final class PhoneHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<CCPushService> service;
    private final ComponentName pushService = new ComponentName(app, CCPushService.class);
    /**
     * Each start command gets a new id, counting from 1.
     */
    private int startId;

    public PhoneHost() throws Exception {
        // Robolectric's clock (SystemClock, and System.currentTimeMillis in instrumented code) starts near 0:
        // bring it to the wall clock that new Date()/Calendar read, run() keeps the two in step.
        ShadowSystemClock.advanceBy(Duration.ofMillis(wallNow() - SystemClock.uptimeMillis()));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the launcher's icon lookup by package name
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));
        // install grants the requested permissions (targetSdk < 23)
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Points the app at a push server (the push server address setting). */
    public PhoneHost server(int port) {
        app.getSharedPreferences("cocos_push_store", Context.MODE_PRIVATE).edit()
                .putString("server_address", "127.0.0.1:" + port).commit();
        return this;
    }

    public void run(long millis) {
        // A condition that never holds runs the phone for the full time.
        runUntil(() -> false, millis);
    }

    /** Runs the phone until the condition holds (true) or the time is up (false). */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        // Timeouts count wall time, not the looper's clock.
        long end = wallNow() + timeoutMillis;
        for (;;) {
            step();
            // A step comes before the first check, so even a zero timeout runs the phone once.
            if (done.getAsBoolean()) {
                return true;
            }
            if (wallNow() >= end) {
                return false;
            }
            try {
                // Lets real time pass, which the next step() then hands on to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption ends the run as a timeout.
                return false;
            }
        }
    }

    private void step() {
        for (;;) {
            // stops first, also those that a start command itself causes (the controller idles the looper)
            stopServices();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            // Start requests for other services are dropped.
            if (!isPushService(intent)) {
                continue;
            }
            if (service == null) {
                // as on a phone, the first start command runs before anything that onCreate posts
                // (the controller's create() would run those first)
                service = Robolectric.buildService(CCPushService.class, intent);
                service.get().onCreate();
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = pushService;
                // Lists the service as running, so ActivityManager queries for running services
                // find it.
                shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Alarms fire after the start commands, and then the looper catches up with the wall
        // clock.
        fireDueAlarms();
        // The looper's time only moves forward. If the wall clock is 250 ms ahead, everything due
        // within those 250 ms runs, and if the looper is ahead, nothing is idled.
        long behind = wallNow() - SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
    }

    private void stopServices() {
        Intent intent;
        // Stop requests for other services are dropped.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (isPushService(intent)) {
                destroyService();
            }
        }
        // A stopSelf() call from the service ends it as well.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            destroyService();
        }
    }

    private boolean isPushService(Intent intent) {
        return "cocos.push.service".equals(intent.getAction()) || pushService.equals(intent.getComponent());
    }

    /** Ends the push service, as the system does when it stops it. */
    public void destroyService() {
        if (service != null) {
            service.destroy();
            service = null;
            // Empties the running list so that a later start builds a new service.
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        }
    }

    /** Sends the PendingIntent of each due alarm; a repeating one comes again one interval from now. */
    private void fireDueAlarms() {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // RTC alarms are compared with wall time and the others with elapsed realtime.
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long now = rtc ? wallNow() : SystemClock.elapsedRealtime();
            // An alarm without a PendingIntent has nothing to send.
            if (alarm.operation == null || alarm.triggerAtTime > now) {
                continue;
            }
            // The alarm is cancelled before sending, so a receiver that sets the same alarm again
            // keeps its new time.
            am.cancel(alarm.operation);
            if (alarm.interval > 0) {
                // A repeating alarm is due again one interval from now, not from its old time, so
                // missed repeats do not fire in a burst.
                am.setRepeating(alarm.type, now + alarm.interval, alarm.interval, alarm.operation);
            }
            try {
                alarm.operation.send();
            } catch (Exception e) {
                // cancelled meanwhile
            }
        }
    }

    private static long wallNow() {
        return Instant.now().toEpochMilli();
    }
}
