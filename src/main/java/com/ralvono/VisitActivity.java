/*
 * Drives voice entry of a hive visit. onCreate loads the shared state in Commun and fills the
 * apiary list after 3 s. Picking an apiary loads its hives and starts the microphone poll, and
 * picking a hive appends a record to Commun.sbOut. When the poll hears a loud enough sound,
 * ecouter() stops polling and opens RecoActivity with request code 1. onActivityResult decodes the
 * returned phrase, acts on the code from Commun.coder and speaks a reply. onStop has already
 * stopped polling, so onResume then finds mRunning false and restarts it, closing the loop.
 */
package com.ralvono;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.Locale;

/**
 * Voice-driven hive visit entry: a decibel poll watches the microphone, and any sound at or above
 * the threshold opens RecoActivity, whose recognized phrase is decoded here and appended to
 * Commun.sbOut.
 */
public class VisitActivity extends AppCompatActivity {

    AudioManager am;
    TextToSpeech tts;
    private clBruit mSensor;
    private static final int POLL_INTERVAL = 300;  // tous 0,3 s
    private boolean mRunning = false;
    private PowerManager.WakeLock mWakeLock;
    private TextView tv_noice, tvAssert;
    /**
     * Loudness threshold in dB, recomputed on every onResume from Commun.param.
     */
    private int mSeuil;
    /**
     * Last accepted phrase, quoted back when Commun.coder reports a cancel (code 4).
     */
    String oldAss = "";
    private Intent RecoIntent;
    private final String direRuch = " Il faut dire, nouvelle ruche,";
    /**
     * Request code passed with the microphone permission request in start().
     */
    final int RECORD_AUDIO = 0;

    public VisitActivity() {
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setTitle(" P a t i e n t e r . .");

        // Used to unmute the music stream before speaking and to mute it before recognition
        // starts.
        am = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));

        // Commun holds the shared state for the visit, and Commun.ctx must be set before loadConfig runs.
        Commun.ctx = this;
        Commun.loadConfig();

        // The engine starts up asynchronously, so the language is set and the greeting spoken only
        // from this callback, and only when initialisation did not report an error.
        tts = new TextToSpeech(getApplicationContext(), status -> {
            if (status != TextToSpeech.ERROR) {
                tts.setLanguage(Locale.FRANCE);
                dire("Bonjour. Toucher le rucher visité pour lister ses ruches");
            }
        });
        setContentView(R.layout.activity_visit);

        tv_noice = findViewById(R.id.tvNoice);
        if (mSensor == null) {
            mSensor = new clBruit();
        }
        if (RecoIntent == null) {
            RecoIntent = new Intent(this, RecoActivity.class);
        }
        if (tvAssert == null) {
            tvAssert = findViewById(R.id.tvAssertion);
        }


        // etre conserve active
        getWindow().getAttributes().flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock with a 10 minute timeout, re-acquired by start() when not held and
        // released by stop().
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bruit:");
        mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

        TextView tvOut = findViewById(R.id.tvOut);
        ListView lvRucher = findViewById(R.id.lvRucher);
        ListView lvRuches = findViewById(R.id.lvRuches);

        // The no-argument Handler is bound to the main thread that runs onCreate. After 3 s the
        // title switches from the waiting text and the apiary list is filled from Commun.sRR.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            setTitle(" RalvoNo - Saisie d'une visite");
            Commun.setLV(lvRucher, Commun.sRR);
            lvRuches.setVisibility(View.VISIBLE);
        }, 3000);

        // An empty Commun.sConfig means no configuration exists. The hive list then shows the
        // setup message instead of hives, and the apiary heading is hidden.
        if (!Commun.sConfig.isEmpty()) {
            tvOut.setText("Choisir le rucher visité\n\nCette action activera la saisie vocale");
        } else {
            Commun.setLV(lvRuches, "A configurer dans VisiBee\n\nConsulter l'aide");
            tvOut.setText("Impossible de continuer");
            findViewById(R.id.TitreRuchers).setVisibility(View.INVISIBLE);
        }

        lvRucher.setOnItemClickListener((adapter, clicked, position, id) -> {
            Commun.rucher = ((TextView) clicked).getText().toString();
            // More than 2 characters in sbOut counts as visit data already recorded, so switching
            // apiary is refused.
            if (Commun.sbOut.toString().length() > 2) {
                tvOut.setText("Impossible de changer de rucher maintenant." + "\n" +
                        "Les données déjà acquises seraient perdues.\n\n" +
                        "Terminer éventuellement cette visite avant..");
                dire("Impossible de changer de rucher maintenant.");
            } else {
                handler.postDelayed(() -> {
                    tvOut.setText("Saisie vocale active");
                    dire("choisir une ruche du rucher, " + Commun.rucher);
                }, 200);

                Commun.getRuches();

                Commun.setLV(lvRuches, Commun.sR);
                titre(false);
                // Calling stop() before start() clears any pending poll task and releases the
                // recorder, so only one poll chain and one recorder run at a time.
                stop();
                start();
            }
        });
        lvRuches.setOnItemClickListener((adapter, clicked, position, id) -> {
            Commun.rCour = ((TextView) clicked).getText().toString();
            titre(true);
            stop();

            // While sbOut is still shorter than 4 characters, the spoken hint teaches the voice
            // form of hive selection.
            if (Commun.sbOut.toString().length() < 4) {
                dire("On peut aussi dire: ruche: " + Commun.rCour);
            } else {
                dire("travail sur " + Commun.rCour);
            }
            start();
            // Each hive record is the defPlans() text, then 'U', the hive name and a backtick. The
            // same form is appended in onActivityResult.
            Commun.sbOut.append(Commun.defPlans()).append('U').append(Commun.rCour).append('`');
            // Bit 64 of Commun.param turns on echoing the whole of sbOut into tvOut.
            if ((Commun.param & 64) > 0)
                tvOut.setText(Commun.sbOut.toString());

        });
    }

    /**
     * Unmutes the music stream, which the poll may have muted, and flushes any queued speech. The
     * empty loop then blocks the calling thread until speaking ends, so the following step, such
     * as launching recognition or quitting, does not cut the speech off.
     */
    public void dire(String quoi) {
        am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        tts.speak(quoi, TextToSpeech.QUEUE_FLUSH, null);
        while (tts.isSpeaking()) {
        } // indispensable
    }

    /**
     * Returns to MainActivity and finishes this activity, so Back does not return to the finished
     * visit.
     */
    public void liaison() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // Handler
    private final Handler mHandler = new Handler();
    private final Runnable mSleepTask = this::start;

    /**
     * Every pass that hears no sound reschedules itself after 1000 ms. The 300 ms POLL_INTERVAL
     * only delays the first pass after start().
     */
    private final Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            // clBruit returns 0 when it has no recorder. Otherwise the value is
            // 20·log10(max/2700), so a peak of 2700 gives 0 dB and 27000 gives 20 dB.
            double amplitude = mSensor.getAmplitude();
            final String displayAmp = Math.round(amplitude) + " dB";

            // Only readings above -50 dB that are not exactly 0 are displayed. This keeps the
            // placeholder 0 from a missing recorder off the screen.
            if (amplitude > -50 && amplitude != 0) {
                tv_noice.setText(displayAmp);
            }
            // mSeuil is at least 1, so the 0 from a missing recorder never triggers listening.
            // With a threshold of 11 dB, a peak of about 9600 is needed, since 2700·10^(11/20) ≈
            // 9580.
            if (amplitude >= mSeuil) {
                if (!Commun.rucher.isEmpty()) am.setStreamMute(AudioManager.STREAM_MUSIC, true);
                ecouter();
                // Returning without reposting ends this poll chain. It only resumes through
                // start(), from onResume or an apiary or hive click.
                return;
            }
            mHandler.postDelayed(mPollTask, 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Recomputing here lets a changed Commun.param take effect each time the screen comes
        // back.
        initializeApplicationConstants();

        if (!mRunning) {
            start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stop();
    }

    @Override
    protected void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }

    /**
     * The permission request is asynchronous and recording starts regardless. If clBruit cannot
     * prepare the microphone, it keeps no recorder, getAmplitude returns 0, and the poll keeps
     * running without ever triggering.
     */
    private void start() {
        mRunning = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO);
        }
        mSensor.start();
        if (!mWakeLock.isHeld())
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }

    /**
     * Removing both runnables from mHandler prevents a stale poll from firing after the recorder
     * is released.
     */
    private void stop() {
        if (mWakeLock.isHeld())
            mWakeLock.release();
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        mSensor.stop();
        mRunning = false;
    }

    private void initializeApplicationConstants() {
        // Takes the low four bits of param, doubles them and adds 1, giving odd values from 1 to
        // 31. For example, param & 15 = 5 gives 1 + 10 = 11 dB.
        mSeuil = 1 + ((Commun.param & 15) << 1);
    }

    /**
     * Polling is always stopped first. RecoActivity is only launched when sbOut already holds
     * something, so otherwise the sound is ignored until the next start().
     */
    private void ecouter() {
        stop();
        if (!Commun.sbOut.toString().isEmpty()) {
            startActivityForResult(RecoIntent, 1);
        }
    }

    /**
     * Expects a phrase starting with the five letters of "ruche". Each keyword must be the first
     * match and sit at index 5, and the substring offset skips "ruche" plus the keyword. For
     * example, "ruche air 12" matches " air " at 5, and substring(10) is "12", giving "R" +
     * adaptNumber("12").
     */
    String ruchNam(String pret) {
        // Any exception, such as a bare "ruche" making substring(6) run past the end, is reported
        // aloud and yields an empty name.
        try {
            String c = pret.toLowerCase(Locale.ROOT);
            if (c.indexOf(" air ") == 5)
                return "R" + Commun.adaptNumber(pret.substring(10));
            if (c.indexOf(" aire ") == 5)
                return "R" + Commun.adaptNumber(pret.substring(11));
            if (c.indexOf(" aero ") == 5)
                return "R" + Commun.adaptNumber(pret.substring(11));
            if (c.indexOf(" berlin") == 5)
                return "R1";
            if (c.indexOf(" est repeint") == 5)
                return "R1";
            if (c.indexOf(" et recette") == 5)
                return "R7";
            if (c.indexOf(" est recette") == 5)
                return "R7";
            if (c.indexOf(" airness") == 5)
                return "R9";
            if (c.indexOf(" hairdis") == 5)
                return "R10";
            if (c.indexOf(" hairdooz") == 5)
                return "R12";
            if (c.indexOf(" et revint") == 5)
                return "R20";
            if (c.indexOf(" bay ") == 5)
                return "B" + Commun.adaptNumber(pret.substring(10));
            if (c.indexOf(" le ") == 5)
                return "E" + Commun.adaptNumber(pret.substring(9));
            if (c.indexOf(" j'ai ") == 5)
                return "G" + Commun.adaptNumber(pret.substring(11));
            if (c.indexOf(" tes ") == 5)
                return "T" + Commun.adaptNumber(pret.substring(10));
            // With no known keyword, only "ruche " is dropped and the rest is taken as the name.
            return pret.substring(6);
        }
        catch (Exception e) { dire("nom de ruche incomplet");return "";}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TextView tvOut = findViewById(R.id.tvOut);
        String repond = "";

        // Only a successful result for request code 1 is handled. A cancelled recognition is
        // ignored, and polling restarts through onResume.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            repond = data.getStringExtra("keyName");
            // Stripping a leading "nouvelle " lets "nouvelle ruche ..." take the same path as
            // "ruche ...".
            if (repond.indexOf("nouvelle ") == 0) repond = repond.substring(9);

            // chance d'avoir prononcé un nom de ruche
            if (repond.indexOf("ruche") == 0) {
                // dans ce cas: on remplace tout pour aider le décodeur
                repond = ruchNam(repond);
                // An empty result from trouveRuche means the decoded name is not in the current
                // apiary.
                Commun.rCour = Commun.trouveRuche(repond);
                if (Commun.rCour.isEmpty()) {
                    tvAssert.setText(repond);
                    repond = "ruche " + repond + " introuvable dans '" + Commun.rucher + "'.";
                    if ((Commun.sbOut.toString()).equals("{"))
                        repond += " Il faut dire, nouvelle ruche, ,nom de ruche. Recommencer";
                } else {
                    titre(true);
                    repond = "Travail sur la ruche " + Commun.rCour;
                    // The echo shows sbOut as it was before the new hive record is appended, and
                    // only once it is longer than 9 characters.
                    if (Commun.sbOut.toString().length() > 9 && (Commun.param & 64) > 0)
                        tvOut.setText(Commun.sbOut.toString());
                    Commun.sbOut.append(Commun.defPlans()).append('U').append(Commun.rCour).append('`');
                }
                if (!repond.isEmpty()) dire(repond);
                // Hive selection ends here and never reaches the correction and coding steps
                // below.
                return;
            }

            // essai de corriger la reconnaissance vocale
            String c = repond.toLowerCase();
            // The first letter picks one set of replacements, which then apply anywhere in the
            // phrase. For example, "pompe 3" becomes "ponte 3", and "bollène" is corrected only
            // when the phrase starts with another letter.
            switch (c.charAt(0)) {
                case 'a':
                    c = c.replace("aux", "hausse")
                            .replace("au ce", "hausse ")
                            .replace("ans", "hausse")
                            .replace("août", "hausse");
                    break;
                case 'r':
                    c = c.replace("renne", "reine")
                            .replace("en kg", "encagée");
                    break;
                case 'o':
                    c = c.replace("ours", "hausse")
                            .replace("opercule et", "operculé");
                    break;
                case 'p':
                    c = c.replace("pompe", "ponte")
                            .replace("porte", "ponte")
                            .replace("pour te", "ponte");
                    break;
                default:
                    c = c.replace("20 rois", "00 varroas")
                            .replace("coffret", "gaufré")
                            .replace("bollène", "pollen")
                            .replace("encore", "corps")
                            .replace("core", "corps")
                            .replace("go frais", "gaufré");
            }
            tvAssert.setText(c);  // montre le fruit du décodage

            // A phrase containing " !" is not coded. Unless it also contains "rien", it is spoken
            // with an error and the app quits; with "rien" it is only spoken back.
            if (!c.contains(" !")) {
                int pos = Commun.coder(c);

                // Codes 0 and 9 mean accepted, 1 not understood, 4 cancel, 5 save, 6 stop, 7 erase
                // this apiary's visit and 8 erase all. Any other code is handled silently.
                switch (pos) { // dispatch
                    case 1:
                        if ((Commun.param & 32) > 0)
                            c = "pas compris : " + c;
                        else
                            c = "pas compris";
                        break;
                    case 4:
                        c = "annulation de : " + oldAss;
                        if ((Commun.param & 64) > 0)
                            tvOut.setText(Commun.sbOut.toString());
                        break;
                    case 5:
                        repond = "cette visite de, " + Commun.rucher + ", est enregistrée";
                        dire(repond);
                        // Passes bit 9 of param as 0 or 1, so param = 512 gives 1. Code 7 instead
                        // passes 2 to erase.
                        Commun.doVisit((Commun.param >> 9) & 1);

                        if ((Commun.param & 128) > 0) { // demander arrêter
                            dire("Aurevoir");
                            Commun.quitter(this);
                        } else liaison();
                        // Returns because the reply has already been spoken and the activity is
                        // being left.
                        return;
                    case 6:
                        dire("Arrêt prématuré");
                        Commun.quitter(this);
                        c = "";
                        break;
                    case 7:
                        dire("Visite de '" + Commun.rucher + "' effacée");
                        Commun.doVisit(2);
                        tvOut.setText("Plus aucune visite pour '" + Commun.rucher + "'.");
                        c = "";
                        break;
                    case 8:
                        dire("Toutes les visites sont effacées");
                        Commun.effaceVisite(-1);
                        tvOut.setText("Ce téléphone ne contient plus aucune visite.");
                        c = "";
                        break;
                    case 0:
                    case 9:
                        // Code 9 shows the extended title with the hive and its element.
                        if (pos == 9) titre(true);
                        // Remembered so that a later cancel can say which entry was undone.
                        oldAss = c;
                        if ((Commun.param & 16) > 0)
                            c = "ok pour " + c;
                        else
                            c = "ok";
                        if ((Commun.param & 64) > 0)
                            tvOut.setText(Commun.sbOut.toString());
                        break;
                    default:
                        c = "";
                        break;
                }

            } else if (!c.contains("rien")) {
                dire(c + ", impossible de contibuer");
                Commun.quitter(this);
                c = "";
            }
            // Speaks the reply built by the dispatch. Branches that spoke for themselves or quit
            // set c empty to avoid saying it twice.
            if (!c.isEmpty()) dire(c);
        }
    }

    /**
     * true gives "apiary/hive/element". false gives "RalvoNo/apiary".
     */
    void titre(Boolean etendre) {
        String t = (etendre) ? "" : "RalvoNo/";
        t += Commun.rucher;
        if (etendre) t += "/" + Commun.rCour + "/" + Commun.element();
        setTitle(t);
    }
}
