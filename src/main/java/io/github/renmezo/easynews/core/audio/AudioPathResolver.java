/*
 * The playlist ids of audio that comes from elsewhere in the app, and the insert of downloaded audio into
 * the playlist table. Downloaded files are given relative to the files directory; the table keeps their
 * full paths (the playlist shows them relative again).
 */
package io.github.renmezo.easynews.core.audio;

import android.content.ContentValues;
import android.content.Context;
import android.webkit.URLUtil;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.lessonfavorite.ClassItem;
import io.github.renmezo.easynews.podcast.Episode;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.resolver.DatabaseHelper;

public class AudioPathResolver {

    public static String getAudioId(FeedItem feed) {
        return feed.getChannelId() + feed.getId();
    }

    /** A downloaded episode: the podcast's folder id, "_", the episode's file name. */
    public static String getAudioId(Podcast podcast, Episode episode) {
        return podcast.getId() + "_" + URLUtil.guessFileName(episode.getAudioUrl(), null, null);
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
