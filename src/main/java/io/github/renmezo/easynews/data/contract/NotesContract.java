/*
 * The contract of the notebook: one table of notes (rich-text HTML and the time of the last save),
 * served by data.provider.NotesProvider. Callers address rows by NOTES_URI and "_id=?".
 */
package io.github.renmezo.easynews.data.contract;

import android.net.Uri;
import android.provider.BaseColumns;

public class NotesContract implements BaseColumns {
    public static final String AUTHORITY = "io.github.renmezo.easynews.notes";
    public static final String TABLE_NAME = "notes";
    public static final Uri NOTES_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /** time of the last save, in ms */
    public static final String TIME = "time";
    /** the note as KnifeText HTML */
    public static final String CONTENT = "content";

    public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TIME + " INTEGER NOT NULL, "
            + CONTENT + " TEXT)";
}
