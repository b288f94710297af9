/*
 * One channel as the server lists it (ChannelParser, ChannelLoader). Gson-serialisable for
 * ChannelPrefs.
 */
package io.github.renmezo.easynews.f.feed;

/**
 * A plain holder with non-final fields and no no-argument constructor. Gson reads and writes these
 * fields directly, so renaming a field changes the key it is stored under through ChannelPrefs.
 */
public class Channel {
    private String id;
    private String title;
    private String description;
    private boolean hasLogo;
    private boolean showSummary;
    /**
     * showSummary, userId, createDate and isPublic have no getters. They are still held, and Gson
     * serialises them along with the other fields.
     */
    private String userId;
    private long createDate;
    private long updateDate;
    private boolean isPublic;
    private String logoUrl;
    private boolean hasTags;
    private String[] tags;
    private int followers;

    public Channel(String id, String title, String description, boolean hasLogo, boolean showSummary, String userId,
                   long createDate, long updateDate, boolean isPublic, String logoUrl, boolean hasTags, String[] tags,
                   int followers) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.hasLogo = hasLogo;
        this.showSummary = showSummary;
        this.userId = userId;
        this.createDate = createDate;
        this.updateDate = updateDate;
        this.isPublic = isPublic;
        this.logoUrl = logoUrl;
        this.hasTags = hasTags;
        this.tags = tags;
        this.followers = followers;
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

    public boolean hasLogo() {
        return hasLogo;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Changes this object in place, so every list or screen that holds the same Channel sees the
     * new value; setFollowersNum works the same way.
     */
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /** Seconds since the epoch. */
    public long getUpdateDate() {
        return updateDate;
    }

    public boolean hasTags() {
        return hasTags;
    }

    /**
     * Returns the array itself rather than a copy, so any change a caller makes shows in this
     * channel and in what Gson writes next.
     */
    public String[] getTags() {
        return tags;
    }

    public int getFollowersNum() {
        return followers;
    }

    public void setFollowersNum(int followers) {
        this.followers = followers;
    }
}
