/*
 * Handles the result of one text-to-speech request started from a wordbook row. onResult decodes
 * the Base64 audio, writes it to a single fixed file in the app's files directory and records the
 * path and word id in the adapter's cache. It then brings back the row's read button and asks the
 * fragment to play the file. onError shows a snackbar with the message and brings back the button.
 */
package io.github.renmezo.easynews.adapter;

import android.util.Base64;
import android.view.View;

import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.word.Word;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class WordSpeechCallback implements SpeechCallback {
    final WordbookAdapter outer;
    final Word feed;
    final WordbookAdapter.WordViewHolder holder;
    WordSpeechCallback(WordbookAdapter outer, Word feed,
                       WordbookAdapter.WordViewHolder holder) {
        this.outer = outer;
        this.feed = feed;
        this.holder = holder;
    }

    @Override
    public void onResult(String data) {
        byte[] mp3SoundByteArray = Base64.decode(data, Base64.DEFAULT);
        String tempPath = outer.context.getFilesDir() + "/" +
                "speech-to-text" + ".mp3";

        File soundFile = new File(tempPath);
        // The stream below is opened in append mode, so the old file is deleted first; otherwise
        // the new audio would be appended after the previous word's audio.
        if(soundFile.exists()) {
            soundFile.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(soundFile, true)) {
            fos.write(mp3SoundByteArray);
            fos.close();
            // Path and id are stored together, and only after the write completes, which is what
            // the adapter's replay check relies on.
            outer.lastAudioPath = soundFile.getAbsolutePath();
            outer.lastSpokenId = feed.getId();
            holder.readButton.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);
            outer.listener.speak(outer.lastAudioPath);
        } catch (IOException e) {
            e.printStackTrace();
            onError(e.toString());
        }
    }

    @Override
    public void onError(final String message) {
        UiUtils.showSnackbar(message);
        holder.readButton.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.GONE);
    }
}
