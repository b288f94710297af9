/*
 * One note of the notebook: its row id, the time of its last save (ms) and its rich text as
 * KnifeText HTML. Parcelable for the NoteActivity extra and the fragments' arguments; sorted newest
 * first. The Cursor constructor reads a row of NotesContract and fillContentValues writes one (the
 * row id is the key, so it is not written).
 */
package io.github.renmezo.easynews.core.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import io.github.renmezo.easynews.data.contract.NotesContract;

public class Note implements Parcelable, Comparable<Note> {
    private long id;
    private long time;
    private String content;

    public Note(long time, String content) {
        this.time = time;
        this.content = content;
    }

    public Note(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndexOrThrow(NotesContract._ID));
        this.time = cursor.getLong(cursor.getColumnIndexOrThrow(NotesContract.TIME));
        this.content = cursor.getString(cursor.getColumnIndexOrThrow(NotesContract.CONTENT));
    }

    protected Note(Parcel in) {
        id = in.readLong();
        time = in.readLong();
        content = in.readString();
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(time);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void fillContentValues(ContentValues values) {
        values.put(NotesContract.TIME, time);
        values.put(NotesContract.CONTENT, content);
    }

    @Override
    public int compareTo(Note other) {
        return Long.compare(other.time, time);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
