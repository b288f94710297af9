/*
 * Receives the outcome of a feedback submission and updates the form's widgets. On error it shows
 * the submit button again, hides the progress bar and shows the message as a toast. On success it
 * moves the fragment's first stepper on and empties the input field.
 */
package io.github.renmezo.easynews.contribution;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import io.github.renmezo.easynews.api.message.UiUtils;

class FeedbackSubmitCallback implements FeedbackFragment.FeedbackCallback {
    final FeedbackFragment feedbackFragment;
    final EditText feedbackInput;
    final MaterialButton submitButton;
    final ProgressBar submitProgress;

    FeedbackSubmitCallback(FeedbackFragment fragment, EditText editText,
                           MaterialButton btn, ProgressBar bar) {
        this.feedbackFragment = fragment;
        this.feedbackInput = editText;
        this.submitButton = btn;
        this.submitProgress = bar;
    }

    @Override
    public void err(String message) {
        submitButton.setVisibility(View.VISIBLE);
        submitProgress.setVisibility(View.INVISIBLE);
        UiUtils.showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void suc() {
        // Reads the fragment's package-private steppers array, so index 0 must already be filled
        // by onCreateView. The submit button stays hidden on this path; only the fragment's
        // restart button shows it again.
        feedbackFragment.steppers[0].nextStep();
        feedbackInput.getText().clear();
    }
}
