/*
 * Inserts a picked audio document into AudioTable and reports whether the insert produced a row
 * URI.
 */
package io.github.renmezo.easynews.player;

import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import io.reactivex.functions.Function;

import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.core.player.AudioItem;

class InsertAudioFunction implements Function<Uri, Boolean> {
    final AddToPlayerCallback callback;
    InsertAudioFunction(AddToPlayerCallback addToPlayerCallback) {
        callback = addToPlayerCallback;
    }

    /**
     * should run in background thread
     */
    @Override
    public Boolean apply(Uri videoUri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String title;
        try {
            mmr.setDataSource(callback.fragment.context, callback.uri);
            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } finally {
            try {
                mmr.release();
            } catch (Exception ignored) {
            }
        }
        // When the file has no title metadata, the display name up to its first dot is used, so
        // track.live.mp3 becomes track.
        if (title == null || title.isEmpty()) {
            String displayName = callback.fragment.getFileName(callback.uri);
            title = displayName.split("\\.")[0];
        }

        // The URI string fills both string arguments of AudioItem, with LOCAL_AUDIO as its source;
        // true is returned only when insert gives back a non-null URI.
        AudioItem item = new AudioItem(callback.uri.toString(), "LOCAL_AUDIO",
                title, "", callback.uri.toString());
        ContentValues values = new ContentValues();
        item.putValues(values);
        return callback.fragment.context.getContentResolver()
                .insert(AudioTable.CONTENT_URI, values) != null;
    }
}
