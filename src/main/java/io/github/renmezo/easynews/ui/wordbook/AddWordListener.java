/*
 * Handles the outcome of adding a word from the new-word dialog. A failure hides the spinner and
 * brings the submit button back so the user can try again, while success calls suc on the dialog's
 * listener, if one is set, and then calls dismiss() on the dialog.
 */
package io.github.renmezo.easynews.ui.wordbook;

import android.view.View;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.button.MaterialButton;

import io.github.renmezo.easynews.util.words.WordBook;

class AddWordListener implements WordBook.AddWordCallback {
    final NewWordDialog dialog;
    final SpinKitView progress;
    final MaterialButton submitButton;

    AddWordListener(NewWordDialog dialog, SpinKitView progress, MaterialButton submitButton) {
        this.dialog = dialog;
        this.progress = progress;
        this.submitButton = submitButton;
    }

    @Override
    public void onError() {
        progress.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void suc() {
        if (dialog.listener != null) {
            dialog.listener.suc();
        }
        dialog.dismiss();
    }
}
