package host;

import android.content.Intent;
import android.view.ViewGroup;

import com.cocos.CCPush;
import com.cocos.push.service.PushPackage;

import java.util.Map;
import java.util.TreeMap;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/**
 * The start (not a test): launches AppActivity as the home screen would, against a local push server, and keeps
 * the phone running for -Drun.seconds. Run: mvn -q test -Dtest=host.Launcher -Dsurefire.failIfNoSpecifiedTests=false -Drun.seconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to stdout so the run can be read.
        ShadowLog.stream = System.out;
        CCPush.setDebugMode(true); // the push SDK's own log, for reading the run
        PhoneHost phone = new PhoneHost();
        PushServer server = new PushServer();
        server.interval = 5;
        server.log = System.out;
        try {
            // The address is set before the activity is built, so a push start from it goes to the
            // local server.
            phone.server(server.getPort());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(phone.app, AppActivity.class.getName());
            AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            System.out.println("== AppActivity shows: " + (content.getChildCount() > 0 ? content.getChildAt(0) : "nothing"));
            // Runs for 20 seconds when -Drun.seconds is not given.
            phone.run(Long.getLong("run.seconds", 20) * 1000);
        } finally {
            // The server is stopped even if the activity fails to set up, so its port is released.
            server.stop();
        }
        // A TreeMap prints the commands in ascending order.
        Map<Integer, Integer> counts = new TreeMap<>();
        for (PushPackage p : server.packages) {
            counts.merge(p.getMsgId(), 1, Integer::sum);
        }
        System.out.println("== push server received, per command: " + counts);
        for (Map.Entry<String, java.util.List<String>> e : server.httpPaths().entrySet()) {
            System.out.println("== HTTP " + e.getKey() + ": " + e.getValue().size());
        }
    }
}
