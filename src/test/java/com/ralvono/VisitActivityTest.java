/*
 * Drives a whole visit under Robolectric: MainActivity's button starts VisitActivity, the apiary
 * and hive lists are touched, and phrases arrive either through the full loop of microphone poll,
 * RecoActivity and result, or straight into onActivityResult. The LoudMicrophone shadow makes
 * every poll hear a sound and can be made busy or silent, so the tests check that a failing
 * microphone leaves the visit going. Commun codes the phrases into its static buffer, which setUp
 * resets together with a stored configuration and the audio permission. The spoken answers are
 * read back from the text-to-speech shadow.
 */
package com.ralvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VisitActivityTest.LoudMicrophone.class)
public class VisitActivityTest {

    /**
     * The microphone is a device: this one always hears +20 dB (a peak of 27000 against 2700).
     * While busy (held by another app) it cannot be prepared; while silent it has captured nothing
     * yet, so stop() throws. Like the device, it throws when started unprepared.
     */
    @Implements(MediaRecorder.class)
    public static class LoudMicrophone extends ShadowMediaRecorder {
        /**
         * Static, so a test can set them before the activity creates its recorder.
         */
        static boolean busy, silent;

        @Implementation
        protected int getMaxAmplitude() {
            return 27000;
        }

        @Implementation
        protected void prepare() {
            if (busy) throw new IllegalStateException("microphone busy");
            super.prepare();
        }

        @Implementation
        protected void start() {
            // A busy microphone fails at prepare, so its recorder never reaches the prepared state
            // and fails here too.
            if (getState() != STATE_PREPARED) throw new IllegalStateException();
            super.start();
        }

        @Implementation
        protected void stop() {
            if (silent) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<VisitActivity> controller;
    private VisitActivity visit;

    @Before
    public void setUp() {
        CommunTest.resetVisit();
        // The static flags would otherwise carry over from the previous test.
        LoudMicrophone.busy = LoudMicrophone.silent = false;
        // A stored configuration makes MainActivity show the visit button that startVisit clicks.
        prefs.edit().putString("config", CommunTest.CONFIG).commit();
        // Granted before any activity starts, so the visit has the audio permission when it opens
        // the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** "Nouvelle visite" on MainActivity opens VisitActivity, whose speech engine gets ready. */
    private void startVisit() throws Exception {
        MainActivity main = MainActivityTest.launchMain();
        // The server must exist before it can be closed, and closing it frees the fixed port for a
        // later startVisit in the same test.
        MainActivityTest.waitFor(() -> main.serverSocket != null);
        main.findViewById(R.id.bVisite).performClick();
        MainActivityTest.closeServer(main);
        // The button starts VisitActivity for a result, and its intent is replayed into a new
        // controller.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VisitActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(VisitActivity.class, next).setup();
        visit = controller.get();
        // The engine's initialisation is reported by hand, and the greeting is spoken only after
        // it.
        shadowOf(visit.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** After 3 s the apiaries are listed; picking the first one lists its hives. */
    private void pickRucher1() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ListView ruchers = visit.findViewById(R.id.lvRucher);
        // performItemClick with the row's view runs the list's item listener as a touch would.
        ruchers.performItemClick(ruchers.getAdapter().getView(0, null, ruchers), 0, 0);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** A sound at the next poll opens RecoActivity, which hears the phrase and hands it back. */
    private void say(String phrase) {
        // One second of looper time reaches the next noise poll, which with the loud microphone
        // always opens RecoActivity for a result.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        IntentForResult asked = shadowOf(visit).getNextStartedActivityForResult();
        assertEquals(RecoActivity.class.getName(), asked.intent.getComponent().getClassName());
        // VisitActivity is paused and stopped while RecoActivity is in front, then restarted,
        // given the result and resumed, in the order a device uses.
        controller.pause().stop();
        RecoActivity reco = Robolectric.buildActivity(RecoActivity.class, asked.intent).setup().get();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnResults(RecoActivityTest.heard(phrase));
        controller.restart();
        shadowOf(visit).receiveResult(asked.intent, shadowOf(reco).getResultCode(),
                shadowOf(reco).getResultIntent());
        controller.resume();
    }

    /** The phrase as RecoActivity hands it back, without the sound and the round trip. */
    private void hear(String phrase) {
        // Calls onActivityResult directly with request code 1, RESULT_OK and the phrase under
        // keyName.
        visit.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("keyName", phrase));
    }

    private String spoken() {
        // Only the last utterance; a test that needs an earlier one reads the whole list.
        return shadowOf(visit.tts).getLastSpokenText();
    }

    private String text(int id) {
        return ((TextView) visit.findViewById(id)).getText().toString();
    }

    @Test
    public void newVisitListsApiariesThenHivesAndStartsAHive() throws Exception {
        startVisit();
        assertEquals("Bonjour. Toucher le rucher visité pour lister ses ruches", spoken());
        ListView ruchers = visit.findViewById(R.id.lvRucher);
        ListView ruches = visit.findViewById(R.id.lvRuches);
        // No apiary list yet: it appears only after the delay.
        assertNull(ruchers.getAdapter());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The sound heard before an apiary is chosen stops the noise watch until one is.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        pickRucher1();
        assertEquals(View.VISIBLE, ruches.getVisibility());
        assertEquals(2, ruchers.getAdapter().getCount());
        // Choosing the apiary does not open RecoActivity at once.
        assertNull(shadowOf(visit).getNextStartedActivityForResult());
        assertEquals("RalvoNo/Rucher1", visit.getTitle().toString());
        assertEquals("choisir une ruche du rucher, Rucher1", spoken());
        assertEquals("R2", ruches.getAdapter().getItem(1));

        // Touching a hive starts work on it at body 1 and tells the user how to name it by voice.
        ruches.performItemClick(ruches.getAdapter().getView(1, null, ruches), 1, 1);
        assertEquals("Rucher1/R2/Corps 1", visit.getTitle().toString());
        assertEquals("On peut aussi dire: ruche: R2", spoken());
        // The hive name heard as words is still matched to R1.
        say("ruche air un");
        assertEquals("Rucher1/R1/Corps 1", visit.getTitle().toString());
        assertEquals("Travail sur la ruche R1", spoken());
        // Each hive started, by touch or by voice, appends its own entry to the buffer.
        assertEquals("{UR2`UR1`", Commun.sbOut.toString());
    }

    @Test
    public void voicePhrasesAreCodedAnsweredAndTheVisitIsStored() throws Exception {
        startVisit();
        pickRucher1();
        say("ruche R1");
        say("12 kg");
        assertEquals("ok pour 12 kg", spoken());
        say("bla bla");
        assertEquals("pas compris : bla bla", spoken());
        // The misheard word is corrected before coding, and the answer repeats the corrected
        // phrase.
        say("renne vue marquée");
        assertEquals("ok pour reine vue marquée", spoken());
        // tvOut shows the buffer coded so far, including the corrected phrase's code.
        assertEquals("{UR1`h12c6", text(R.id.tvOut));
        // annuler names the step it removes.
        say("annuler");
        assertEquals("annulation de : reine vue marquée", spoken());
        say("fin visite");

        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // fin visite stores one record dated today for Rucher1, without the cancelled step.
        assertEquals(today + " Rucher1{UR1`h12}", prefs.getString("visit", ""));
        // The visit then goes back to MainActivity and finishes.
        assertEquals(MainActivity.class.getName(),
                shadowOf(visit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(visit.isFinishing());

        // A second visit after the first has ended starts again from the apiary list.
        startVisit();
        pickRucher1();
        assertEquals("choisir une ruche du rucher, Rucher1", spoken());
    }

    @Test
    public void aBusyOrSilentMicrophoneLeavesTheVisitGoing() throws Exception {
        LoudMicrophone.busy = true;
        startVisit();
        pickRucher1();
        // With prepare failing, the poll hears nothing and RecoActivity is not opened, yet the
        // visit stays on its screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(visit).getNextStartedActivityForResult());

        LoudMicrophone.busy = false;
        LoudMicrophone.silent = true;
        ListView ruches = visit.findViewById(R.id.lvRuches);
        // After the flags change, touching a hive and speaking works again: a stop that throws
        // does not keep the poll from opening RecoActivity.
        ruches.performItemClick(ruches.getAdapter().getView(0, null, ruches), 0, 0);
        say("12 kg");
        assertEquals("ok pour 12 kg", spoken());
    }

    @Test
    public void visitsAreErasedByVoice() throws Exception {
        String a = CommunTest.VISIT1, b = CommunTest.VISIT2;
        prefs.edit().putString("visit", a + b).commit();
        startVisit();
        pickRucher1();
        // With Rucher1 chosen, only its records are erased and Rucher2's b stays.
        say("effacer visite du rucher");
        assertEquals(b, prefs.getString("visit", ""));
        assertEquals("Plus aucune visite pour 'Rucher1'.", text(R.id.tvOut));
        // This command clears every record, whatever the apiary.
        say("effacer toutes les visites");
        assertEquals("", prefs.getString("visit", ""));
        assertEquals("Toutes les visites sont effacées", spoken());
    }

    @Test
    public void phrasesAreCorrectedAndHiveNamesMisheardAreFound() throws Exception {
        startVisit();
        pickRucher1();
        // An unknown hive name is refused with spoken advice and no change of hive.
        hear("ruche R9");
        assertEquals("ruche R9 introuvable dans 'Rucher1'. Il faut dire, nouvelle ruche, ,nom de"
                + " ruche. Recommencer", spoken());
        hear("ruche");
        // The incomplete-name message is not the last thing spoken, so the whole list is searched.
        assertTrue(shadowOf(visit.tts).getSpokenTextList().contains("nom de ruche incomplet"));
        // A name unlike any hive's still resolves to R1 here.
        hear("ruche berlin");
        assertEquals("Travail sur la ruche R1", spoken());
        // nouvelle ruche followed by a name that matches an existing hive selects that hive.
        hear("nouvelle ruche aire deux");
        assertEquals("Travail sur la ruche R2", spoken());
        hear("nouvelle");
        assertEquals("pas compris : nouvelle", spoken());

        // Each misheard phrase is shown corrected in tvAssertion, and the last one, corps 2, also
        // moves the title to Corps 2.
        String[][] corrections = {{"aux 2", "hausse 2"}, {"renne trouvée", "reine trouvée"},
                {"ours 3", "hausse 3"}, {"pompe", "ponte"}, {"core 2", "corps 2"}};
        for (String[] heard : corrections) {
            hear(heard[0]);
            assertEquals(heard[1], text(R.id.tvAssertion));
        }
        assertEquals("Rucher1/R2/Corps 2", visit.getTitle().toString());

        // RecoActivity's no-match text is spoken back, and the visit goes on.
        hear("rien entendu !");
        assertEquals("rien entendu !", spoken());
        assertFalse(visit.isFinishing());
    }
}
