/*
 * The content provider of AudioTable, kept in its own SQLite database. Callers address rows by the
 * table URI and a selection with arguments ("audio_id=?", "_id=?", "image_uri=?").
 */
package io.github.renmezo.easynews.data.provider;

public class AudioProvider extends TableProvider {
    public AudioProvider() {
        super(AudioTable.AUTHORITY, AudioTable.TABLE_NAME, "audio.db", AudioTable.SQL_CREATE);
    }
}
