/*
 * One feed (a channel's post) as the server lists it (FeedParser), and, once downloaded, with the
 * paths of its local files (relative to filesDir) and the download time. Parcelable: screens pass it
 * under the key "feed". A downloaded feed is a row of FeedTable (FeedItem(Cursor), fillContentValues).
 */
package io.github.renmezo.easynews.f.feed;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.data.provider.FeedTable;

/**
 * Two groups of fields. Sixteen values come from the server through the first constructor; four
 * local ones (the three paths and downloadDate) are set after a download. The cursor constructor,
 * fillContentValues and the parcel methods each carry all twenty.
 */
public class FeedItem implements Parcelable {
    private String id;
    private String url;
    private String channelId;
    private String channelTitle;
    private String channelLogoUrl;
    private String title;
    private String summary;
    private String content;
    private String tag;
    private String imageUrl;
    private String audioUrl;
    private String videoUrl;
    private String[] buttons;
    private String metadata;
    private String date;
    private long pubTime;
    /**
     * The paths start as "" rather than null, so a feed built from server data has empty, non-null
     * paths until the download setters fill them. They go into ContentValues as they are.
     */
    private String imagePath = "";
    private String audioPath = "";
    private String videoPath = "";
    /**
     * Stays 0 until setDownloadDate runs; isDownloaded reads 0 as not downloaded.
     */
    private long downloadDate;

    /**
     * Leaves the three paths at "" and downloadDate at 0, so a feed made here reports isDownloaded
     * false.
     */
    public FeedItem(String id, String url, String channelId, String channelTitle, String channelLogoUrl,
                    String title, String summary, String content, String tag, String imageUrl, String audioUrl,
                    String videoUrl, String[] buttons, String metadata, String date, long pubTime) {
        this.id = id;
        this.url = url;
        this.channelId = channelId;
        this.channelTitle = channelTitle;
        this.channelLogoUrl = channelLogoUrl;
        this.title = title;
        this.summary = summary;
        this.content = content;
        this.tag = tag;
        this.imageUrl = imageUrl;
        this.audioUrl = audioUrl;
        this.videoUrl = videoUrl;
        this.buttons = buttons;
        this.metadata = metadata;
        this.date = date;
        this.pubTime = pubTime;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must first move the cursor onto a
     * row. getColumnIndexOrThrow throws IllegalArgumentException for a column missing from the
     * projection, so the query must select every FeedTable column named here.
     */
    public FeedItem(Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.FEED_ID));
        url = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.URL));
        channelId = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.CHANNEL_ID));
        channelTitle = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.CHANNEL_TITLE));
        channelLogoUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.CHANNEL_LOGO_URL));
        title = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.TITLE));
        summary = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.SUMMARY));
        content = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.CONTENT));
        tag = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.TAG));
        imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.IMAGE_URL));
        audioUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.AUDIO_URL));
        videoUrl = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.VIDEO_URL));
        String joinedButtons = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.BUTTONS));
        // An empty stored string gives a zero-length array without calling splitBySeparator, so ""
        // comes back as {} rather than an array holding one empty button.
        buttons = joinedButtons.isEmpty() ? new String[0] : UiUtils.splitBySeparator(joinedButtons);
        metadata = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.METADATA));
        date = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.PUB_DATE));
        pubTime = cursor.getLong(cursor.getColumnIndexOrThrow(FeedTable.PUB_TIME));
        imagePath = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.IMAGE_PATH));
        audioPath = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.AUDIO_PATH));
        videoPath = cursor.getString(cursor.getColumnIndexOrThrow(FeedTable.VIDEO_PATH));
        downloadDate = cursor.getLong(cursor.getColumnIndexOrThrow(FeedTable.DATE));
    }

    /**
     * Writes the local paths and download time as well as the server fields, so a saved row
     * restores the whole feed. Every key must match a column that FeedItem(Cursor) reads back.
     */
    public void fillContentValues(ContentValues values) {
        values.put(FeedTable.FEED_ID, id);
        values.put(FeedTable.URL, url);
        values.put(FeedTable.CHANNEL_ID, channelId);
        values.put(FeedTable.CHANNEL_TITLE, channelTitle);
        values.put(FeedTable.CHANNEL_LOGO_URL, channelLogoUrl);
        values.put(FeedTable.TITLE, title);
        values.put(FeedTable.SUMMARY, summary);
        values.put(FeedTable.CONTENT, content);
        values.put(FeedTable.TAG, tag);
        values.put(FeedTable.IMAGE_URL, imageUrl);
        values.put(FeedTable.AUDIO_URL, audioUrl);
        values.put(FeedTable.VIDEO_URL, videoUrl);
        // The array is stored as one joined string. FeedItem(Cursor) splits it with
        // UiUtils.splitBySeparator, so the two UiUtils methods must agree on the separator.
        values.put(FeedTable.BUTTONS, UiUtils.joinWithSeparator(buttons));
        values.put(FeedTable.METADATA, metadata);
        values.put(FeedTable.PUB_DATE, date);
        values.put(FeedTable.PUB_TIME, pubTime);
        values.put(FeedTable.IMAGE_PATH, imagePath);
        values.put(FeedTable.AUDIO_PATH, audioPath);
        values.put(FeedTable.VIDEO_PATH, videoPath);
        values.put(FeedTable.DATE, downloadDate);
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field needs the same slot in both, or
     * every later value is read from the wrong place. Two adjacent strings that are swapped raise
     * no error; they only come back in each other's fields.
     */
    protected FeedItem(Parcel in) {
        id = in.readString();
        url = in.readString();
        channelId = in.readString();
        channelTitle = in.readString();
        channelLogoUrl = in.readString();
        title = in.readString();
        summary = in.readString();
        content = in.readString();
        tag = in.readString();
        imageUrl = in.readString();
        audioUrl = in.readString();
        videoUrl = in.readString();
        // createStringArray pairs with writeStringArray. A null array written on the other side
        // comes back null, not empty.
        buttons = in.createStringArray();
        metadata = in.readString();
        date = in.readString();
        // pubTime and downloadDate are the only longs. They sit at fixed positions among the
        // strings, and reading either with readString would shift everything after it.
        pubTime = in.readLong();
        imagePath = in.readString();
        audioPath = in.readString();
        videoPath = in.readString();
        downloadDate = in.readLong();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild the feed that screens pass under the key
     * "feed".
     */
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(channelId);
        dest.writeString(channelTitle);
        dest.writeString(channelLogoUrl);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(content);
        dest.writeString(tag);
        dest.writeString(imageUrl);
        dest.writeString(audioUrl);
        dest.writeString(videoUrl);
        // Written between videoUrl and metadata, the same position where the Parcel constructor
        // calls createStringArray.
        dest.writeStringArray(buttons);
        dest.writeString(metadata);
        dest.writeString(date);
        dest.writeLong(pubTime);
        dest.writeString(imagePath);
        dest.writeString(audioPath);
        dest.writeString(videoPath);
        dest.writeLong(downloadDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The feed's id, unique within its channel. */
    public String getId() {
        return id;
    }

    /** The address of the original post. */
    public String getUrl() {
        return url;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public String getChannelLogoUrl() {
        return channelLogoUrl;
    }

    /** HTML (may hold ruby). */
    public String getTitle() {
        return title;
    }

    /** HTML (may hold ruby); may be empty. */
    public String getSummary() {
        return summary;
    }

    /** HTML (may hold ruby). */
    public String getContent() {
        return content;
    }

    /** Never null; empty when the feed has no tag. */
    public String getTag() {
        return tag;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasImage() {
        // True only for a non-null, non-empty address: null and "" both give false. hasAudio and
        // hasVideo follow the same rule.
        return imageUrl != null && !imageUrl.isEmpty();
    }

    public boolean hasAudio() {
        return audioUrl != null && !audioUrl.isEmpty();
    }

    public boolean hasVideo() {
        return videoUrl != null && !videoUrl.isEmpty();
    }

    public String[] getButtons() {
        return buttons;
    }

    /** A JSON text; empty when the feed has none. */
    public String getMetadata() {
        return metadata;
    }

    /** The publication day, yyyy-MM-dd (a page cursor of the home feeds). */
    public String getDate() {
        return date;
    }

    /** The publication time, seconds since the epoch (also the sort key of channel pages). */
    public long getPubTime() {
        return pubTime;
    }

    /** Relative to filesDir; empty until downloaded. */
    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /** Seconds since the epoch; 0 until downloaded. */
    public long getDownloadDate() {
        return downloadDate;
    }

    /**
     * Any positive value marks the feed as downloaded. The getter's unit is seconds since the
     * epoch.
     */
    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }

    public boolean isDownloaded() {
        // Decided by downloadDate alone, not by the paths. A feed with a positive downloadDate but
        // empty paths still counts as downloaded.
        return downloadDate > 0;
    }
}
