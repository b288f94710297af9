/*
 * One entry of a playlist: the audio's own id, where it comes from (LOCAL_AUDIO, DOWNLOADED_RADIO,
 * FEED_AUDIO, TEXT_2_SPEECH...), its title, its artwork path and the path or URL of the audio. The same
 * object is a row of AudioTable: the Cursor constructor reads one and putValues writes one.
 */
package io.github.renmezo.easynews.core.player;

import android.content.ContentValues;
import android.database.Cursor;

import io.github.renmezo.easynews.data.provider.AudioTable;

public class AudioItem {
    private String id;
    private String audioId;
    private String source;
    private String title;
    private String imagePath;
    private String path;

    public AudioItem(String audioId, String source, String title, String imagePath, String path) {
        this.audioId = audioId;
        this.source = source;
        this.title = title;
        this.imagePath = imagePath;
        this.path = path;
    }

    public AudioItem(Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndexOrThrow(AudioTable._ID));
        this.audioId = cursor.getString(cursor.getColumnIndexOrThrow(AudioTable.AUDIO_ID));
        this.source = cursor.getString(cursor.getColumnIndexOrThrow(AudioTable.SOURCE));
        this.title = cursor.getString(cursor.getColumnIndexOrThrow(AudioTable.TITLE));
        this.imagePath = cursor.getString(cursor.getColumnIndexOrThrow(AudioTable.IMAGE_URI));
        this.path = cursor.getString(cursor.getColumnIndexOrThrow(AudioTable.AUDIO_URI));
    }

    public void putValues(ContentValues values) {
        values.put(AudioTable.AUDIO_ID, audioId);
        values.put(AudioTable.SOURCE, source);
        values.put(AudioTable.TITLE, title);
        values.put(AudioTable.IMAGE_URI, imagePath);
        values.put(AudioTable.AUDIO_URI, path);
    }

    public String getId() {
        return id;
    }

    public String getAudioId() {
        return audioId;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
