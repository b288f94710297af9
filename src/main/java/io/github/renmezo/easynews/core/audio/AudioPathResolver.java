/*
 * The playlist ids of audio that comes from elsewhere in the app, and the insert of downloaded audio into
 * the playlist table. Downloaded files are given relative to the files directory; the table keeps their
 * full paths (the playlist shows them relative again).
 */
package io.github.renmezo.easynews.core.audio;

import android.content.ContentValues;
import android.content.Context;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.lessonfavorite.ClassItem;
import io.github.renmezo.easynews.resolver.DatabaseHelper;

public class AudioPathResolver {

    public static String getAudioId(FeedItem feed) {
        return feed.getChannelId() + feed.getId();
    }

    /** A lesson class's audio: its class key. */
    public static String getAudioId(ClassItem classItem) {
        return classItem.getKey();
    }

    public static void addToPlaylist(Context context, AudioItem item) {
        ContentValues values = new ContentValues();
        new AudioItem(item.getAudioId(), item.getSource(), item.getTitle(),
                UiUtils.getFilePath(context, item.getImagePath()), UiUtils.getFilePath(context, item.getPath()))
                .putValues(values);
        DatabaseHelper.insertRecord(context, AudioTable.CONTENT_URI, values, null);
    }
}
