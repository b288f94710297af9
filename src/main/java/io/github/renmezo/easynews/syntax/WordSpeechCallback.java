/*
 * Receives synthesized speech for the tapped word of a SyntaxAnalyzeSheet, decodes the Base64
 * audio into the same fixed MP3 file the sentence callback writes, caches its path on the sheet
 * and plays it. On success or failure the word button reappears and its spinner hides.
 */
package io.github.renmezo.easynews.syntax;

import android.util.Base64;
import android.view.View;

import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class WordSpeechCallback implements SpeechCallback {
    final SyntaxAnalyzeSheet syntaxSheet;

    WordSpeechCallback(SyntaxAnalyzeSheet syntaxSheet) {
        this.syntaxSheet = syntaxSheet;
    }

    @Override
    public void onResult(String audioContent) {
        byte[] audioData = Base64.decode(audioContent, Base64.DEFAULT);
        File file = new File(syntaxSheet.context.getFilesDir() + "/speech-to-text-translation-audio.mp3");
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(audioData);
            fos.close();
            syntaxSheet.wordAudioPath = file.getAbsolutePath();
            // Sentence and word audio share one file, so the cached sentence path is cleared;
            // otherwise the sentence button would replay this word.
            syntaxSheet.sentenceAudioPath = "";
            syntaxSheet.wordButton.setVisibility(View.VISIBLE);
            syntaxSheet.wordSpinner.setVisibility(View.GONE);
            syntaxSheet.playAudio(syntaxSheet.wordAudioPath);
        } catch (IOException e) {
            e.printStackTrace();
            onError(e.toString());
        }
    }

    @Override
    public void onError(String msg) {
        UiUtils.showSnackbar(msg);
        syntaxSheet.wordButton.setVisibility(View.VISIBLE);
        syntaxSheet.wordSpinner.setVisibility(View.GONE);
    }
}
