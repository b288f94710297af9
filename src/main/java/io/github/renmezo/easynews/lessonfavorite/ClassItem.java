/*
 * One class of a lesson: its key and index (the classes are paged by them), type (1 video, 2 audio,
 * 3 rich text), texts, creation time (s), view count and the cover, audio and video addresses and
 * rich-text content. Parcelable for ClassDetailActivity's extra "class".
 */
package io.github.renmezo.easynews.lessonfavorite;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Every field is set once, by the constructor or from a parcel, and there are no setters. A
 * ClassItem passed in the extra "class" does not change after it is built.
 */
public class ClassItem implements Parcelable {
    private String key;
    private int index;
    private int type;
    private String title;
    private String summary;
    private long createTime;
    private int count;
    private String coverUrl;
    private String audioUrl;
    private String videoUrl;
    private String content;

    public ClassItem(String key, int index, int type, String title, String summary, long createTime, int count,
                     String coverUrl, String audioUrl, String videoUrl, String content) {
        this.key = key;
        this.index = index;
        this.type = type;
        this.title = title;
        this.summary = summary;
        this.createTime = createTime;
        this.count = count;
        this.coverUrl = coverUrl;
        this.audioUrl = audioUrl;
        this.videoUrl = videoUrl;
        this.content = content;
    }

    /**
     * Must read in writeToParcel's order: key, index, type, title, summary, createTime, count,
     * then the cover, audio and video addresses, then content. Swapping two adjacent ints such as
     * index and type raises no error; they only come back with each other's values.
     */
    protected ClassItem(Parcel in) {
        key = in.readString();
        index = in.readInt();
        type = in.readInt();
        title = in.readString();
        summary = in.readString();
        createTime = in.readLong();
        count = in.readInt();
        coverUrl = in.readString();
        audioUrl = in.readString();
        videoUrl = in.readString();
        content = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild the item from ClassDetailActivity's
     * extra.
     */
    public static final Creator<ClassItem> CREATOR = new Creator<ClassItem>() {
        @Override
        public ClassItem createFromParcel(Parcel in) {
            return new ClassItem(in);
        }

        @Override
        public ClassItem[] newArray(int size) {
            return new ClassItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(index);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(summary);
        // createTime is the only long. It is written between summary and count, where the Parcel
        // constructor calls readLong.
        dest.writeLong(createTime);
        dest.writeInt(count);
        dest.writeString(coverUrl);
        dest.writeString(audioUrl);
        dest.writeString(videoUrl);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getKey() {
        return key;
    }

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getCount() {
        return count;
    }

    /** The cover (the video's thumbnail), "" when there is none. */
    public String getCoverUrl() {
        return coverUrl;
    }

    /** The address of an audio class's sound. */
    public String getAudioPath() {
        return audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasVideo() {
        // True for any non-empty address, so "" gives false. isEmpty is called directly, so
        // videoUrl must not be null when this runs.
        return !videoUrl.isEmpty();
    }

    public String getContent() {
        return content;
    }
}
