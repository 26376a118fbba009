/*
 * Runs one French speech-recognition pass as soon as the screen is created and returns the outcome
 * to the caller as the activity result. The listener callbacks all lead to Termine: onResults
 * passes the top recognized text, and onError passes a French error message ending in " !". Both
 * paths return RESULT_OK with the text under "keyName", so the caller can tell success from
 * failure only by the text.
 */
package com.ralvono;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class RecoActivity  extends AppCompatActivity implements RecognitionListener {

    /**
     * Created in onCreate and released in onDestroy.
     */
    private SpeechRecognizer speech;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_reco);
        if (speech == null) {
            speech = SpeechRecognizer.createSpeechRecognizer(this);
        }
        speech.setRecognitionListener(this);

        setTitle("RalvoNo vous écoute..");
        final Intent SRecoIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Requests French recognition; the calling-package extra identifies this app to the
        // recognition service.
        SRecoIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr");
        SRecoIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getPackageName());
        speech.startListening(SRecoIntent);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    /**
     * Maps each recognizer error code to a short French message. Network and server errors share
     * one text, as do no-match and speech timeout, and unlisted codes fall back to a generic
     * message.
     */
    @Override
    public void onError(int error) {
        String message;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = "erreur audio";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = "erreur client";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = "réseau trop lent";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = "permission insuffisante";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = "mauvais accès à internet";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = "mauvais accès à internet";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = "rien entendu";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = "service occupé";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = "rien entendu";
                break;
            default:
                message = " erreur vocale";
                break;
            }
        Termine(message + " !");
    }

    @Override
    public void onEvent(int eventType, Bundle params) {    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onResults(Bundle results) {
        // The recognizer lists candidates best first, so the first entry is taken as the answer.
        ArrayList<String> matches = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        Termine(matches.get(0));
    }

    @Override
    public void onRmsChanged(float rmsdB) {    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer's service connection before the activity is destroyed.
        speech.destroy();
        super.onDestroy();
    }

    /**
     * Every outcome ends here with RESULT_OK; the text under "keyName" is either the recognized
     * phrase or an error message.
     */
    public void Termine(String Texte) {
        Intent intent = new Intent();
        intent.putExtra("keyName", Texte);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
