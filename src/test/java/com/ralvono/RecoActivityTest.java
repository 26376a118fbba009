/*
 * Checks RecoActivity, which listens once through the platform speech recognizer and finishes with
 * RESULT_OK and a "keyName" extra holding either the best match or a French error message. listen
 * builds a new activity on each call and returns the shadow of the recognizer it created, so each
 * trigger reaches that activity alone. VisitActivityTest reuses heard to feed it phrases.
 */
package com.ralvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class RecoActivityTest {

    private RecoActivity reco;

    private ShadowSpeechRecognizer listen() {
        reco = Robolectric.buildActivity(RecoActivity.class).setup().get();
        // The latest recognizer is the one the activity just created.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The recognizer's results, best match first. */
    static Bundle heard(String... matches) {
        Bundle results = new Bundle();
        // putStringArrayList takes an ArrayList, so the matches are copied into one.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList(matches)));
        return results;
    }

    private String answer() {
        // Results and errors both end the activity with RESULT_OK; only the extra tells them
        // apart.
        assertTrue(reco.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reco).getResultCode());
        return shadowOf(reco).getResultIntent().getStringExtra("keyName");
    }

    @Test
    public void listensInFrenchAndHandsBackTheFirstMatchOrTheError() {
        ShadowSpeechRecognizer speech = listen();
        assertEquals("fr", speech.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Of several matches, only the first is handed back.
        speech.triggerOnResults(heard("ruche R1", "ruche air un"));
        assertEquals("ruche R1", answer());

        listen().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("rien entendu !", answer());
        listen().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("mauvais accès à internet !", answer());
    }
}
