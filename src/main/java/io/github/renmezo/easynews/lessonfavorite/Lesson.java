/*
 * One lesson as the server lists it: its texts, level, image name (below ApiConfig.lessonBaseUrl),
 * free flag, categories, author, dates (s), vote and comment counts and the number of its classes.
 * Parcelable for the classes sheet's arguments.
 */
package io.github.renmezo.easynews.lessonfavorite;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only likeCount and dislikeCount can change after construction, through their setters. A Lesson
 * rebuilt from a parcel is a separate object and keeps the counts it had when written.
 */
public class Lesson implements Parcelable {
    private String id;
    private String title;
    private String description;
    private String level;
    private String imageName;
    private boolean free;
    private String[] categories;
    private String authorId;
    private String authorName;
    private long createdAt;
    private long updatedAt;
    private int likeCount;
    private int dislikeCount;
    private int commentCount;
    private int classCount;

    public Lesson(String id, String title, String description, String level, String imageName, boolean free,
                  String[] categories, String authorId, String authorName, long createdAt, long updatedAt,
                  int likeCount, int dislikeCount, int commentCount, int classCount) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.level = level;
        this.imageName = imageName;
        this.free = free;
        this.categories = categories;
        this.authorId = authorId;
        this.authorName = authorName;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.likeCount = likeCount;
        this.dislikeCount = dislikeCount;
        this.commentCount = commentCount;
        this.classCount = classCount;
    }

    /**
     * Reads in writeToParcel's order: five strings, the free byte, the categories array, two
     * author strings, two longs, then four ints. A field added to one method but not the other
     * shifts every later read.
     */
    protected Lesson(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        level = in.readString();
        imageName = in.readString();
        // The boolean travels as a byte, 1 for true and 0 for false. Reading with != 0 means any
        // non-zero byte counts as free.
        free = in.readByte() != 0;
        // Pairs with writeStringArray. A null categories array comes back null, not empty.
        categories = in.createStringArray();
        authorId = in.readString();
        authorName = in.readString();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        likeCount = in.readInt();
        dislikeCount = in.readInt();
        commentCount = in.readInt();
        classCount = in.readInt();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild the lesson from the classes sheet's
     * arguments.
     */
    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(level);
        dest.writeString(imageName);
        // Written as a byte because the read side uses readByte. Writing an int here would
        // misalign every field after it.
        dest.writeByte((byte) (free ? 1 : 0));
        dest.writeStringArray(categories);
        dest.writeString(authorId);
        dest.writeString(authorName);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeInt(likeCount);
        dest.writeInt(dislikeCount);
        dest.writeInt(commentCount);
        dest.writeInt(classCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLevel() {
        return level;
    }

    public String getImageName() {
        return imageName;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * Returns the array itself rather than a copy, so any change a caller makes shows in this
     * lesson and in what it parcels next.
     */
    public String[] getCategories() {
        return categories;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /** The last update (s), 0 when never updated; the list's sort key last_updated_date. */
    public long getUpdatedAt() {
        return updatedAt;
    }

    public int getLikeCount() {
        return likeCount;
    }

    /**
     * Changes only this instance, so every list holding the same Lesson sees the new count;
     * setDislikeCount works the same way.
     */
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(int dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    /**
     * Held as the constructor or parcel gave it. Nothing here counts ClassItems, so it can differ
     * from the number of classes actually loaded.
     */
    public int getClassCount() {
        return classCount;
    }
}
