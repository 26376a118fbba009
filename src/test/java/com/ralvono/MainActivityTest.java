/*
 * Runs MainActivity under Robolectric with a real TCP client on the loopback. It checks what the
 * start screen shows for each stored configuration and network state, drives the line protocol on
 * the fixed port as a remote client would, and follows the options menu to its dialogs and pages.
 * The server's threads post to the main looper, so every wait goes through waitFor, which turns
 * that looper while polling. Each test ends by closing the server socket so that the next activity
 * can bind the same port, and launchMain, waitFor and closeServer are reused by VisitActivityTest.
 */
package com.ralvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences that MainActivity reads; tests write them directly to set the starting
     * state.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The last activity launched, kept so that its server can be closed before a relaunch and
     * after the test.
     */
    private MainActivity main;
    /**
     * The client socket and its reader and writer, replaced on each connect.
     */
    private Socket visiBee;
    private BufferedReader in;
    private PrintWriter out;

    @Before
    public void reset() {
        CommunTest.resetVisit();
    }

    /** Port 6000 is fixed: each MainActivity's server socket is closed before the next one. */
    @After
    public void closeServer() throws Exception {
        // A test that never launched leaves main null and has no server to close.
        if (main != null) closeServer(main);
    }

    static void closeServer(MainActivity main) throws Exception {
        // The server socket may not exist yet right after launch, so the wait comes before the
        // close.
        waitFor(() -> main.serverSocket != null);
        main.serverSocket.close();
    }

    /** Turns the main looper, where the server's threads post, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of about 50 ms, so a condition gets roughly five seconds before the
        // final assertion fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts MainActivity as the launcher does. */
    private void launch() throws Exception {
        // The previous activity's server is closed first, because the new activity binds the same
        // port.
        closeServer();
        main = launchMain();
    }

    static MainActivity launchMain() {
        // The manifest's launcher intent, so MainActivity gets the same intent it would get from
        // the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralvono");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int visitButton() {
        return main.findViewById(R.id.bVisite).getVisibility();
    }

    @Test
    public void startShowsTheStateItFinds() throws Exception {
        prefs.edit().putString("config", CommunTest.CONFIG).commit();
        Launcher.loopbackWifi(app);
        launch();
        assertEquals("   V o c a l B e e     (version i)", main.getTitle().toString());
        assertTrue(text(R.id.tvMessages).startsWith("Bouton \"Nouvelle visite\""));
        assertEquals(View.VISIBLE, visitButton());
        assertEquals("Rucher1\nRucher2\n", Commun.sRR);
        // The connection status is set from the server side, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> text(R.id.tvConnect).equals(" Aucun client"));
        assertEquals("IP: 127.0.0.1", text(R.id.tvIP));
        assertEquals(MainActivity.SERVER_PORT, main.serverSocket.getLocalPort());

        // Without a stored configuration the start screen asks for one and hides the visit button.
        prefs.edit().remove("config").commit();
        launch();
        assertTrue(text(R.id.tvMessages).startsWith("RalvoNo n'est pas configuré."));
        assertEquals(View.INVISIBLE, visitButton());

        // With no active network as well, the internet message is shown in place of the
        // configuration one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        launch();
        assertTrue(text(R.id.tvMessages).startsWith("Pas d'accès internet"));
        assertEquals(View.INVISIBLE, visitButton());
    }

    /** Connects as VisiBee does. */
    private void connect() throws Exception {
        // A new socket for each connection, so the later connects check that the server accepts
        // another client after the previous one leaves.
        visiBee = new Socket("127.0.0.1", MainActivity.SERVER_PORT);
        in = new BufferedReader(new InputStreamReader(visiBee.getInputStream()));
        out = new PrintWriter(visiBee.getOutputStream());
    }

    /** Sends one line and reads the answer, while the main looper turns. */
    private String ask(String line) throws Exception {
        // Each request is one line ended by CR LF, flushed at once because PrintWriter buffers.
        out.print(line + "\r\n");
        out.flush();
        // ready() turns true only once the answer's bytes have arrived, and the looper must turn
        // for the server to answer; the IOException is rethrown unchecked because the supplier
        // cannot throw a checked one.
        waitFor(() -> {
            try {
                return in.ready();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // readLine returns the answer without its line end, which is empty when the server answers
        // with nothing.
        return in.readLine();
    }

    @Test
    public void visiBeeConfiguresAndCommandsOverTheSocket() throws Exception {
        String a = CommunTest.VISIT1, b = CommunTest.VISIT2;
        prefs.edit().putString("visit", a + b + a).commit();
        launch();
        connect();
        // A configuration line is stored exactly as sent and makes the visit button visible.
        assertEquals("Configuration valide", ask(CommunTest.CONFIG));
        assertEquals(CommunTest.CONFIG, prefs.getString("config", ""));
        assertEquals(View.VISIBLE, visitButton());
        // Unknown text is answered with an empty line.
        assertEquals("", ask("bonjour"));
        // >3 answers i followed by every stored record as stored.
        assertEquals("i" + a + b + a, ask(">3"));
        // >2 2 erases the second record, leaving a+a.
        assertEquals("", ask(">2 2"));
        assertEquals("i" + a + a, ask(">3"));
        // >1 empties the records and shows the message on screen, and >0 then empties the
        // configuration.
        assertEquals("\"Visites vides\"", ask(">1"));
        assertEquals("\n\nVisites vides", text(R.id.tvMessages));
        assertEquals("\"Configuration vide\"", ask(">0"));
        assertEquals("", prefs.getString("config", ""));
        in.close();

        connect(); // a line, then at once a disconnect: the line is still taken
        out.print(CommunTest.CONFIG + "\r\n");
        out.flush();
        visiBee.close();
        // Gives the server time to read the line before the looper is turned.
        Thread.sleep(300);
        // The configuration was emptied just before, so finding CONFIG again shows that the line
        // sent before the disconnect was handled.
        waitFor(() -> CommunTest.CONFIG.equals(prefs.getString("config", "")));

        connect();
        // With no records left, >3 answers i alone.
        assertEquals("i", ask(">3"));
        // A linger of 0 makes close send a reset, and the next connect shows the server still
        // serves.
        visiBee.setSoLinger(true, 0);
        visiBee.close(); // the connection is reset

        connect();
        assertEquals("i", ask(">3"));
        in.close();
    }

    @Test
    public void optionsMenuListsVisitsShowsDataAndOpensPages() throws Exception {
        String a = CommunTest.VISIT1, b = CommunTest.VISIT2;
        prefs.edit().putString("visit", a + b).commit();
        launch();
        ShadowActivity screen = shadowOf(main);

        // The visit menu lists each record's date and apiary, one per line, without its coded
        // body.
        screen.clickMenuItem(R.id.visit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("01/05/2026 Rucher1\n02/05/2026 Rucher2\n",
                shadowOf(dialog).getMessage().toString());

        screen.clickMenuItem(R.id.a_propos);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString()
                .contains((a + b).length() + " octets de données utilisés \n2 visites"));
        // The positive button opens a web page; the looper is idled so the click's posted work
        // runs before the started activity is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://docs.example/boutonDon.htm", page.getDataString());

        // The help item opens a page whose address ends with the assertions page.
        screen.clickMenuItem(R.id.aide);
        page = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/Assertions.html"));
    }
}
