/*
 * Serves as the start screen. It reads the Wi-Fi address and network state, shows either setup
 * instructions or the start-visit button, and runs a one-client TCP server on port 6000 so a
 * desktop program can push a configuration or send short commands. A connectThread waits for a
 * client and then hands off to an inThread, which reads lines and handles each one on the UI
 * thread. Replies go back through a short-lived outThread that writes to the shared output writer.
 * Each thread checks Commun.vis before doing its work, and gotoVis sets that flag when switching
 * to the visit screen.
 */
package com.ralvono;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MainActivity extends AppCompatActivity {
    /**
     * Fixed port for the listening socket; the desktop program must connect to this port at the
     * address shown in the ip view.
     */
    public static final int SERVER_PORT = 6000;
    /**
     * Replaced in onCreate by the Wi-Fi address; the loopback value remains only if that lookup
     * throws.
     */
    public static String SERVER_IP ="127.0.0.1";
    TextView inf,ip,con;
    Thread connectThread = null;
    /**
     * Writer and reader for the single connected client. They are set by connectThread after
     * accept and used by outThread and inThread, so only one client is served at a time.
     */
    private PrintWriter output;
    private BufferedReader input;
    /**
     * Created once and kept across clients, so a reconnecting client is accepted on the same port
     * without binding it again.
     */
    ServerSocket serverSocket;

    Boolean ipOk;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("   V o c a l B e e     (version i)");

        // Clears the visit flag so the socket threads started below are allowed to run.
        Commun.vis = false;
        Commun.ctx = this;
        Commun.iniPlans();
        Commun.sbOut.setLength(0); // une visite terminee ne bloque pas la suivante
        Commun.rCour = Commun.rucher = "";

        inf = findViewById(R.id.tvMessages);
        ip= findViewById(R.id.tvIP);
        con = findViewById(R.id.tvConnect);

        Button Bvis = findViewById(R.id.bVisite);

        try {
            SERVER_IP = getLocalIpAddress();
            ipOk = SERVER_IP.length() > 8;
        } catch (UnknownHostException x) { }

        // Any connected active network counts, mobile or Wi-Fi; without one, the visit button and
        // the address views stay hidden.
        Commun.reseau = isNetworkAvailable();

        if(Commun.reseau) {
            // When loadConfig returns false, the visit button stays hidden until a configuration
            // line arrives over the socket and inThread makes it visible.
            if(Commun.loadConfig()) {
                Bvis.setVisibility(View.VISIBLE);
                inf.setText("Bouton \"Nouvelle visite\"\npour démarrer une visite\n\n");
                if(ipOk) {
                    inf.append("ou, pour actualiser les ruchers:" + "\n\nDans VisiBee,\nfrapper la touche \"" + "F8\"");
                    ip.setVisibility(View.VISIBLE);
                    con.setVisibility(View.VISIBLE);
                } else {
                    ip.setVisibility(View.INVISIBLE);
                    con.setVisibility(View.INVISIBLE);
                }
            } else {
                Bvis.setVisibility(View.INVISIBLE);
                inf.setText("RalvoNo n'est pas configuré.\n");
                if(ipOk) {
                    inf.append("\n\nDans VisiBee,\nfrapper la touche \"" + "</>\",\npuis bouton \"Maintenance\"\net \"Configurer RalvoNo\".");
                } else {
                    inf.append("Téléphone non connecté..\n\nIl doit être connecté\nen WiFi sur le même\nréseau que VisiBee\n\nQuitter\nConnecter le téléphone\nRedémarrer RalvoNo");
                }
            }
        }else {
            Bvis.setVisibility(View.INVISIBLE);
            ip.setVisibility(View.INVISIBLE);
            con.setVisibility(View.INVISIBLE);
            inf.setText("Pas d'accès internet..\n\nAu rucher, le télépnone est\nconnecté au réseau mobile.\n\nA la maison, connexion WiFi.");
        }

        // The listener is attached even when the button is hidden, so it works as soon as inThread
        // shows the button.
        Bvis.setOnClickListener(v -> gotoVis());

        Button Bquit = findViewById(R.id.bQuit);
        Bquit.setOnClickListener(view -> {
            // finish alone would leave the process and its socket threads running; System.exit
            // ends them along with the listening socket.
            finish();
            System.exit(0);
        });

        // The server is started even when the network check failed.
        connectThread = new Thread(new connectThread());
        connectThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.visit) {
            Commun.infoVisites();
        }
        else if (id==R.id.aide) {
            Commun.aide();
        }
        else if (id == R.id.a_propos) {
            Commun.infos("", "Version i\n\n" +Commun.dataInfo() + "\n\nSite: http://apiary-tools.example\nAuteur DevStudio ( contact@apiary-tools.example )", true);
        }
        return true;
    }

    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as unavailable
        // here.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Interprets Commun.fromPC as a command: a '>' followed by a digit selects an action, and the
     * return value is the reply text. The caller displays replies wrapped in double quotes without
     * the quotes. Unknown or non-command lines return an empty string, which is still sent back as
     * a bare line end.
     */
    String getCde() {
        String ans="";
        if(!Commun.fromPC.isEmpty() && Commun.fromPC.charAt(0) == '>'){
            switch(Commun.fromPC.charAt(1)){
                case '0': // efface config
                    PreferenceManager.getDefaultSharedPreferences(Commun.ctx).edit().remove("config").apply();
                    ans = "\"Configuration vide\"";
                    break;

                case '1': // efface toutes les visites
                    Commun.effaceVisite(0);
                    ans = "\"Visites vides\"";
                    break;

                case '2': // efface visite en position indiquee
                    // Zero and negative positions are skipped because effaceVisite(0) is the
                    // erase-all call used by command 1; this command sends an empty reply.
                    int p = Integer.parseInt(Commun.mot(2,Commun.fromPC," ",false));
                    if (p > 0)  Commun.effaceVisite(p);
                break;

                case '3': // envoie visite
                    String visit = PreferenceManager.getDefaultSharedPreferences(Commun.ctx).getString("visit", "" );
                    // Prefixes the saved visit with "i"; when nothing is saved, the default ""
                    // makes the reply just "i".
                    visit = visit != null ? "i"+visit : visit;
                    ans = visit;
                break;

                case '5': // relance l'application
                    // No restart while a visit is running. Otherwise the app's own launch intent
                    // is started after a one-second pause, and System.exit then ends the old
                    // process with status 2.
                    if (!Commun.vis) {
                        Intent i = getPackageManager().getLaunchIntentForPackage("com.ralvono");
                        if (i != null) {
                            i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            try {Thread.sleep(1000);}catch (Exception e) {e.printStackTrace();}
                            startActivity(i);
                            finish();
                            System.exit(2);
                        }
                    }
            }
        }
        return ans;
    }

    // VISITE *************************************************************************************

    private void gotoVis() {
        // Setting vis before leaving makes the reader loop exit at its next check and makes any
        // later writer or accept thread return at once.
        Commun.vis = true;
        startActivity(new Intent(this, VisitActivity.class));
        finish();
    }

    //********************************************** INTERNET *************************************

    // pour trouver l'adresse ip
    private String getLocalIpAddress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        InetAddress ina = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array());
        return ina.getHostAddress();
    }

    /**
     * Opens the listening socket if needed, shows the red no-client state, blocks on accept for
     * one client, then turns the label green and starts the reader. Each run serves one client;
     * the reader starts a new instance after a disconnect.
     */
    class connectThread implements Runnable {
        @Override
        public void run() {
            if(Commun.vis) return;
            try {
                // le socket serveur reste ouvert pour accepter un nouveau client apres deconnexion
                if (serverSocket == null) serverSocket = new ServerSocket(SERVER_PORT);
                runOnUiThread(() -> {
                    if(ipOk) ip.setText("IP: " + SERVER_IP);
                    con.setText(" Aucun client");
                    con.setBackgroundColor(Color.RED);
                });
                try {
                    Socket socket = serverSocket.accept();
                    output = new PrintWriter(socket.getOutputStream());
                    input = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    runOnUiThread(() -> {
                        con.setText(" Client connecté");
                        con.setBackgroundColor(Color.GREEN);
                    });

                    Thread xchangeThread = new Thread(new inThread());
                    xchangeThread.start();
                } catch (IOException e) {e.printStackTrace();}
            } catch (IOException e) {e.printStackTrace();}
        }
    }

    /**
     * Sends one reply off the UI thread, because Android refuses socket writes on the main thread.
     * The CRLF ending lets the client read the reply as one line.
     */
    class outThread implements Runnable {
        private String message;
        outThread(String msg) {message = msg;}
        @Override
        public void run() {
            if(Commun.vis) return;
            message = message + "\r\n"; // caractere de fin
            output.write(message);
            output.flush();
        }
    }

    /**
     * Reads client lines until a visit starts, the stream ends or a read fails. A valid
     * configuration is saved under "config", kept in Commun.sConfig and makes the visit button
     * visible; any other line goes to getCde. The resulting reply is always sent, even when empty.
     */
    private class inThread implements Runnable {
        @Override
        public void run() {
            while (!Commun.vis) { // on quitte au debut de la visite ou a la deconnexion du client
                try {
                    String line = input.readLine(); // chaque ligne est traitee telle qu'elle est arrivee
                    // A null line means the client closed its end, so the reader hands over to a
                    // new accept wait and exits.
                    if (line != null) {
                        runOnUiThread(() -> {
                            // Posted UI tasks run in order, and getCde reads fromPC on the same
                            // thread, so lines are handled one at a time in arrival order.
                            Commun.fromPC = line;
                            String ret ;
                            if(Commun.isConfig(Commun.fromPC,false)) {
                                PreferenceManager.getDefaultSharedPreferences(Commun.ctx).edit().putString("config",Commun.fromPC).apply();
                                Commun.sConfig = Commun.fromPC;
                                ret = "Configuration valide";
                                inf.setText("\n\nNouvelle\nconfiguration\nenregistrée");
                                Button Bvis = findViewById(R.id.bVisite);
                                Bvis.setVisibility(View.VISIBLE);
                            } else {
                                ret = getCde();
                                // A reply such as "\"Visites vides\"" has its first and last
                                // characters removed, so the screen shows Visites vides.
                                if (!ret.isEmpty() && ret.charAt(0) == '"')
                                    inf.setText("\n\n" + ret.substring(1, ret.length() - 1));
                            }
                            Thread t = new Thread(new outThread(ret));
                            t.start();
                        });
                    } else {
                        attendreClient();
                        break;
                    }
                } catch (IOException e) { // connexion coupee
                    e.printStackTrace();
                    attendreClient();
                    break;
                }
            }
        }

        // ferme le client parti et attend le suivant
        private void attendreClient() {
            // Closing the socket's input stream also closes that client socket, while the
            // listening socket stays open for the next accept.
            try { input.close(); } catch (IOException ignored) { }
            connectThread = new Thread(new connectThread());
            connectThread.start();
        }
    }
}
