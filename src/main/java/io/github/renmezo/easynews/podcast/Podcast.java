/*
 * One podcast as the server lists it. It has two identities: the pod id (file paths and audio ids)
 * and the link (the key of favourites, details and sharing). Parcelable for fragment arguments and
 * Gson-serialisable for PodcastPrefs.
 */
package io.github.renmezo.easynews.podcast;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only favorites can change after construction, through incrementFavorites and decrementFavorites;
 * every other field is fixed by the constructor or the Parcel.
 */
public class Podcast implements Parcelable {
    private String podId;
    private String link;
    private boolean isPublic;
    private String title;
    private String description;
    private String language;
    private String author;
    private String imageUrl;
    private int favorites;
    private long createDate;
    private String[] categories;

    public Podcast(String podId, String link, boolean isPublic, String title, String description, String language,
                   String author, String imageUrl, int favorites, long createDate, String[] categories) {
        this.podId = podId;
        this.link = link;
        this.isPublic = isPublic;
        this.title = title;
        this.description = description;
        this.language = language;
        this.author = author;
        this.imageUrl = imageUrl;
        this.favorites = favorites;
        this.createDate = createDate;
        this.categories = categories;
    }

    /**
     * Must read in the same order writeToParcel writes: podId, link, the isPublic byte, five
     * strings, favorites, createDate, then categories.
     */
    protected Podcast(Parcel in) {
        podId = in.readString();
        link = in.readString();
        // The flag is stored as one byte, 1 for true and 0 for false, so any nonzero byte reads
        // back as public.
        isPublic = in.readByte() != 0;
        title = in.readString();
        description = in.readString();
        language = in.readString();
        author = in.readString();
        imageUrl = in.readString();
        favorites = in.readInt();
        createDate = in.readLong();
        // createStringArray pairs with writeStringArray, so a null categories array comes back as
        // null and an empty one as empty.
        categories = in.createStringArray();
    }

    public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel in) {
            return new Podcast(in);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(podId);
        dest.writeString(link);
        // Parcel has no plain boolean writer here, so the flag goes out as a byte and is read back
        // by the byte test in the Parcel constructor.
        dest.writeByte((byte) (isPublic ? 1 : 0));
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(language);
        dest.writeString(author);
        dest.writeString(imageUrl);
        dest.writeInt(favorites);
        dest.writeLong(createDate);
        // Written last, so it must stay last in the constructor that reads the Parcel.
        dest.writeStringArray(categories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The pod id: file paths and audio ids ("podcasts/&lt;id&gt;/…", "&lt;id&gt;_…"). */
    public String getId() {
        return podId;
    }

    /** The podcast's link: the key of favourites, details and sharing. */
    public String getUrl() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        return language;
    }

    public String getAuthor() {
        return author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getFavorites() {
        return favorites;
    }

    public void incrementFavorites() {
        // Changes only this object's count; for a new value to outlive the object, the podcast has
        // to be saved again or passed on again.
        favorites++;
    }

    public void decrementFavorites() {
        // No lower bound is applied, so a call at 0 gives -1.
        favorites--;
    }

    public long getCreateDate() {
        return createDate;
    }

    public String[] getCategories() {
        // Returns the stored array itself, not a copy, so changes to it show in this podcast and
        // in anything later written from it.
        return categories;
    }
}
