/*
 * Runs the countdown for one recording session of the speech-to-text fragment. Each tick moves its
 * progress bar forward one step. When time runs out, it stops recording and resets the mic button,
 * timer, counter and progress bar, the same way a finger lift does.
 */
package io.github.renmezo.easynews.e.b.speechtotext;

import android.os.CountDownTimer;
import android.view.View;

import io.github.renmezo.easynews.api.message.UiUtils;

class RecordingTimer extends CountDownTimer {
    private final SpeechToTextFragment fragment;

    RecordingTimer(SpeechToTextFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onFinish() {
        // finishRecording clears the fragment's recording flag first, so a later finger lift skips
        // its own stop path.
        fragment.finishRecording();
        UiUtils.pulseView(fragment.micButton, 200);
        fragment.updateMicButton();
        fragment.recordingTimer.cancel();
        fragment.tickCount = 0;
        fragment.progressBar.setVisibility(View.INVISIBLE);
        fragment.progressBar.setProgress(0);

    }

    @Override
    public void onTick(long millisUntilFinished) {
        fragment.tickCount++;
        fragment.progressBar.setProgress(fragment.tickCount);
    }
}
