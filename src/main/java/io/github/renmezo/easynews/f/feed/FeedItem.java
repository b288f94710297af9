/*
 * One feed (a channel's post) as the server lists it (FeedParser), and, once downloaded, with the
 * paths of its local files (relative to filesDir) and the download time. Parcelable: screens pass it
 * under the key "feed".
 */
package io.github.renmezo.easynews.f.feed;

import android.os.Parcel;
import android.os.Parcelable;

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
    private String imagePath = "";
    private String audioPath = "";
    private String videoPath = "";
    private long downloadDate;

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
        buttons = in.createStringArray();
        metadata = in.readString();
        date = in.readString();
        pubTime = in.readLong();
        imagePath = in.readString();
        audioPath = in.readString();
        videoPath = in.readString();
        downloadDate = in.readLong();
    }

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

    public void setDownloadDate(long downloadDate) {
        this.downloadDate = downloadDate;
    }
}
