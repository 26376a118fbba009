package com.ralvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app's start, not a test (Surefire's default run leaves it out by its name): runs RalvoNo in
 * its host, Robolectric, with `mvn -B test -Dtest=Launcher -Dseconds=120`. It opens the
 * manifest's launcher activity as the phone's launcher does, puts the stand-in Wi-Fi on 127.0.0.1
 * so the IP line shows, keeps the main looper turning for the given seconds so that a line client
 * on 127.0.0.1:6000 can play VisiBee, and prints the screen's texts whenever they change.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        loopbackWifi(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is taken from the manifest rather than named here.
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(main, launch).setup().get();

        String shown = "";
        // The run lasts the "seconds" system property, or 60 if it is unset; -Dseconds=120 gives
        // 120000 ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Tasks that the server's threads post to the main looper run only while it idles.
            // This advances looper time by 100 ms per round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = "== " + screen.getTitle() + "\n" + text(screen, R.id.tvMessages) + "\n"
                    + text(screen, R.id.tvIP) + "\n" + text(screen, R.id.tvConnect);
            // Printing only on change keeps output to one block per screen update, and the
            // assignment records what was last printed.
            if (!now.equals(shown)) System.out.println(shown = now);
            // Looper time is virtual, so this real sleep is what gives the socket threads
            // wall-clock time to read and answer.
            Thread.sleep(100);
        }
    }

    /** Puts the stand-in Wi-Fi on 127.0.0.1, so that MainActivity shows its IP line. */
    static void loopbackWifi(Application app) throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
