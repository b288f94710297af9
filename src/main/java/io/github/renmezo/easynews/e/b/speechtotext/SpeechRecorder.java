/*
 * Wraps one MediaRecorder that captures voice-recognition audio into an AAC file in an MPEG-4
 * container in the app's external cache directory. startRecording configures and starts it, and
 * stopRecording stops it only after a successful start. release frees the recorder and deletes the
 * file. Since startRecording builds a fresh MediaRecorder when none exists, these calls can cycle.
 */
package io.github.renmezo.easynews.e.b.speechtotext;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SpeechRecorder {
    private static SpeechRecorder instance;
    private MediaRecorder recorder = null;
    private String outputPath = null;
    private boolean started = false;



    private SpeechRecorder(Context context) {
        recorder = new MediaRecorder();
        outputPath = context.getExternalCacheDir().getAbsolutePath() + "/speech2text.mp3";
    }

    public static SpeechRecorder getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        return new SpeechRecorder(context);
    }

    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        // remove old file
        File outputFile = new File(outputPath);
        outputFile.delete();
    }

    public void startRecording() {
        // release sets the recorder to null, so a recording that follows a release needs a new
        // instance.
        if (recorder == null) recorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then output file and
        // encoder, then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(16000);



        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(logTag, "prepare() failed");
            // reset returns the recorder to its idle state so a later call can configure it again,
            // and started stays false.
            recorder.reset();
            return;
        }

        recorder.start();
        started = true;
    }

    public void stopRecording() {
        // nothing to stop when prepare() failed and the recorder never started
        if (!started) return;
        started = false;
        recorder.stop();
    }

    private static final String logTag = "h";
}
