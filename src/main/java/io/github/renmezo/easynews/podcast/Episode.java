/*
 * One episode of a podcast as its RSS lists it (PodcastApi): title, publication date text, the media
 * address, its MIME type, length and duration texts. Parcelable ("podcast_item").
 */
package io.github.renmezo.easynews.podcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * All six fields are kept as the feed's text, so length and duration are never parsed into numbers
 * here.
 */
public class Episode implements Parcelable {
    private String title;
    private String published;
    private String url;
    private String type;
    private String length;
    private String duration;

    public Episode(String title, String published, String url, String type, String length, String duration) {
        this.title = title;
        this.published = published;
        this.url = url;
        this.type = type;
        this.length = length;
        this.duration = duration;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field must change both or every field after it will be misread.
     */
    protected Episode(Parcel in) {
        title = in.readString();
        published = in.readString();
        url = in.readString();
        type = in.readString();
        length = in.readString();
        duration = in.readString();
    }

    /**
     * Needed so an Episode can be read back from a Bundle or Intent extra; each entry calls the
     * Parcel constructor above.
     */
    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(published);
        dest.writeString(url);
        dest.writeString(type);
        dest.writeString(length);
        dest.writeString(duration);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getPublished() {
        return published;
    }

    /** The media address. */
    public String getAudioUrl() {
        // Returns the media address even for a video episode.
        return url;
    }

    /** The MIME type (PodcastApi.isVideo tells a video). */
    public String getType() {
        return type;
    }

    public String getLength() {
        return length;
    }

    public String getDuration() {
        return duration;
    }
}
