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
                mRecorder.start();
            }
            // Without a prepared microphone the recorder is dropped, so a later start() tries again.
            catch (java.lang.IllegalStateException | IOException e) { e.printStackTrace(); mRecorder.release(); mRecorder = null; }
        }
    }
    
    public void stop() {
        if (mRecorder != null) {
            // stop() throws when no sound was captured yet; the recorder is released all the same.
            try { mRecorder.stop(); } catch (RuntimeException e) { e.printStackTrace(); }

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
