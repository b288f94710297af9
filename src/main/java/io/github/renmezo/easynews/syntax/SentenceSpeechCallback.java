/*
 * Receives synthesized speech for the whole sentence of a SyntaxAnalyzeSheet, decodes the Base64
 * audio into the same fixed MP3 file the word callback writes, caches its path on the sheet and
 * plays it. On success or failure the sentence button reappears and its spinner hides.
 */
package io.github.renmezo.easynews.syntax;

import android.util.Base64;
import android.view.View;

import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class SentenceSpeechCallback implements SpeechCallback {

    final SyntaxAnalyzeSheet owner;

    SentenceSpeechCallback(SyntaxAnalyzeSheet owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(String audioContent) {
        byte[] audioData = Base64.decode(audioContent, Base64.DEFAULT);
        File file = new File(owner.context.getFilesDir() + "/speech-to-text-translation-audio.mp3");
        if (file.exists()) {
            file.delete();
        }

        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(audioData);
            fos.close();
            owner.sentenceAudioPath = file.getAbsolutePath();
            // Word and sentence audio share one file, so the cached word path is cleared;
            // otherwise the word button would replay this sentence.
            owner.wordAudioPath = "";
            owner.sentenceButton.setVisibility(View.VISIBLE);
            owner.sentenceSpinner.setVisibility(View.GONE);
            owner.playAudio(owner.sentenceAudioPath);
        } catch (IOException e) {
            e.printStackTrace();
            onError(e.toString());
        }
    }

    @Override
    public void onError(String msg) {
        UiUtils.showSnackbar(msg);
        owner.sentenceButton.setVisibility(View.VISIBLE);
        owner.sentenceSpinner.setVisibility(View.GONE);
    }
}
