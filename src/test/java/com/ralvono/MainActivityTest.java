package com.ralvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void reset() {
        x.sConfig = "";
        x.param = 0;
    }

    /** Port 6000 is fixed: each MainActivity's server socket is closed before the next one. */
    @After
    public void closeServer() throws Exception {
        if (main == null) return;
        waitFor(() -> main.serverSocket != null);
        main.serverSocket.close();
    }

    /** Turns the main looper, where the server's threads post, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts MainActivity as the launcher does. */
    private MainActivity launch() throws Exception {
        closeServer();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.ralvono");
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String message() {
        return text(R.id.tvMessages);
    }

    private int visitButton() {
        return main.findViewById(R.id.bVisite).getVisibility();
    }

    @Test
    public void startShowsTheStateItFinds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("config", "7/*Rucher1/R1/R2/*Rucher2/B1").commit();
        Launcher.loopbackWifi(app);
        launch();
        assertEquals("   V o c a l B e e     (version i)", main.getTitle().toString());
        assertTrue(message().startsWith("Bouton \"Nouvelle visite\""));
        assertEquals(View.VISIBLE, visitButton());
        assertEquals("Rucher1\nRucher2\n", x.sRR);
        waitFor(() -> text(R.id.tvConnect).equals(" Aucun client"));
        assertEquals("IP: 127.0.0.1", text(R.id.tvIP));
        assertEquals(6000, main.serverSocket.getLocalPort());

        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("config").commit();
        launch();
        assertTrue(message().startsWith("RalvoNo n'est pas configuré."));
        assertEquals(View.INVISIBLE, visitButton());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        launch();
        assertTrue(message().startsWith("Pas d'accès internet"));
        assertEquals(View.INVISIBLE, visitButton());
    }
}
