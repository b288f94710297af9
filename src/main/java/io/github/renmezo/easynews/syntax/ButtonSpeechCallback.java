/*
 * Handles a text-to-speech result for an ArticleMetadataDialog: the Base64 audio is decoded,
 * written to a fixed MP3 file in the app's files directory, saved as the dialog's audio path and
 * played at once. Success and failure both bring the play button back and hide its spinner, so the
 * button works again either way.
 */
package io.github.renmezo.easynews.syntax;

import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.github.ybq.android.spinkit.SpinKitView;

import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ButtonSpeechCallback implements SpeechCallback {

    final ArticleMetadataDialog owner;
    final AppCompatImageButton button;
    final SpinKitView spinner;

    ButtonSpeechCallback(ArticleMetadataDialog owner, AppCompatImageButton button, SpinKitView spinner) {
        this.owner = owner;
        this.button = button;
        this.spinner = spinner;
    }

    @Override
    public void onResult(String audioContent) {
        byte[] audioData = Base64.decode(audioContent, Base64.DEFAULT);
        File file = new File(owner.context.getFilesDir() + "/speech-to-text-translation-audio.mp3");
        // The old file is deleted first so that the append-mode stream below starts from an empty
        // file instead of adding to earlier audio.
        if (file.exists()) {
            file.delete();
        }

        try {
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(audioData);
            }
            owner.audioPath = file.getAbsolutePath();
            button.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            owner.playSpeech();
        } catch (IOException e) {
            e.printStackTrace();
            onError(e.toString());
        }
    }

    @Override
    public void onError(String msg) {
        UiUtils.showSnackbar(msg);
        button.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }
}
