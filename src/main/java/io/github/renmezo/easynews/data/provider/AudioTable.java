/*
 * The contract of the audio table behind AudioProvider: the local playlist (picked audio files,
 * downloaded podcast episodes and feed audio).
 */
package io.github.renmezo.easynews.data.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class AudioTable implements BaseColumns {
    public static final String AUTHORITY = "io.github.renmezo.easynews.audio";
    public static final String TABLE_NAME = "audio";
    /**
     * Only this exact URI matches TableProvider's matcher, so rows are picked with a selection
     * such as "audio_id=?", not by an id appended to the path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    public static final String AUDIO_ID = "audio_id";
    public static final String SOURCE = "source";
    public static final String TITLE = "title";
    public static final String IMAGE_URI = "image_uri";
    public static final String AUDIO_URI = "audio_uri";

    /**
     * Run by TableProvider only when audio.db is first created; _ID autoincrements and AUDIO_ID is
     * NOT NULL, so an insert lacking it is refused and the provider returns null.
     */
    static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AUDIO_ID + " TEXT NOT NULL, "
            + SOURCE + " TEXT, "
            + TITLE + " TEXT, "
            + IMAGE_URI + " TEXT, "
            + AUDIO_URI + " TEXT)";
}
