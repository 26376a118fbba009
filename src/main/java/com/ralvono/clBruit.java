package com.ralvono;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Opens the microphone only to read peak amplitude. The recording itself is written to /dev/null.
 */
public class clBruit {

    private MediaRecorder mRecorder = null;

    public void start() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile("/dev/null");
            try {
                mRecorder.prepare();
            }
            catch (java.lang.IllegalStateException | IOException e) { e.printStackTrace(); }
            // start() is still called when prepare fails, and would then throw.
            mRecorder.start();
        }
    }
    
    public void stop() {
        if (mRecorder != null) {
            mRecorder.stop();

            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Level relative to a peak of 2700: 27000 gives +20 dB, and 0 gives -Infinity, which the
     * caller hides.
     */
    public double getAmplitude() {
        if (mRecorder != null)
            return   (20 * Math.log10(mRecorder.getMaxAmplitude() / 2700.0));
        else
            return 0;

    }


}
