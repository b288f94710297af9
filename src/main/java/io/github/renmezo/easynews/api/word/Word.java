/*
 * One word of the user's wordbook as the server lists it: its id, the word, the user's note on it
 * and the time it was added (ms, the paging key with the id). Parcelable for WordDetailDialog's
 * arguments.
 */
package io.github.renmezo.easynews.api.word;

import android.os.Parcel;
import android.os.Parcelable;

public class Word implements Parcelable {
    private String id;
    private String word;
    private String note;
    private long timestamp;

    public Word(String id, String word, String note, long timestamp) {
        this.id = id;
        this.word = word;
        this.note = note;
        this.timestamp = timestamp;
    }

    protected Word(Parcel in) {
        id = in.readString();
        word = in.readString();
        note = in.readString();
        timestamp = in.readLong();
    }

    public static final Creator<Word> CREATOR = new Creator<Word>() {
        @Override
        public Word createFromParcel(Parcel in) {
            return new Word(in);
        }

        @Override
        public Word[] newArray(int size) {
            return new Word[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(word);
        dest.writeString(note);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
