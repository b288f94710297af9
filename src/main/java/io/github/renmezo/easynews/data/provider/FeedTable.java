/*
 * The contract of the feed table behind FeedProvider: the downloaded feeds, each with the paths of its
 * downloaded files (relative to filesDir) and its download time (date, s: the downloads list's order).
 */
package io.github.renmezo.easynews.data.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class FeedTable implements BaseColumns {
    public static final String AUTHORITY = "io.github.renmezo.easynews.feeds";
    public static final String TABLE_NAME = "feed";
    /**
     * The single URI TableProvider accepts for this table; one feed is picked by the selection
     * "feed_id=? AND channel_id=?" rather than by an id in the path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * FEED_ID and CHANNEL_ID are both NOT NULL, so a row inserted without either is refused; the
     * schema puts no unique key on the pair, only _ID is the key.
     */
    public static final String FEED_ID = "feed_id";
    public static final String URL = "url";
    public static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_TITLE = "channel_title";
    public static final String CHANNEL_LOGO_URL = "channel_logo_url";
    public static final String TITLE = "title";
    public static final String SUMMARY = "summary";
    public static final String CONTENT = "content";
    public static final String TAG = "tag";
    public static final String IMAGE_URL = "image_url";
    public static final String AUDIO_URL = "audio_url";
    public static final String VIDEO_URL = "video_url";
    public static final String BUTTONS = "buttons";
    public static final String METADATA = "metadata";
    /**
     * PUB_DATE is stored as text and PUB_TIME as an integer, so only PUB_TIME sorts numerically in
     * SQL.
     */
    public static final String PUB_DATE = "pub_date";
    public static final String PUB_TIME = "pub_time";
    /**
     * A path here that does not start with "/" is resolved against the app's files directory when
     * passed to PlaybackManager.loadBitmapFromFile.
     */
    public static final String IMAGE_PATH = "image_path";
    public static final String AUDIO_PATH = "audio_path";
    public static final String VIDEO_PATH = "video_path";
    public static final String DATE = "date";

    /**
     * Executed once by TableProvider when feeds.db is created; the helper's version stays 1 and
     * onUpgrade does nothing, so editing this string leaves an existing table as it was.
     */
    static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + FEED_ID + " TEXT NOT NULL, "
            + URL + " TEXT, "
            + CHANNEL_ID + " TEXT NOT NULL, "
            + CHANNEL_TITLE + " TEXT, "
            + CHANNEL_LOGO_URL + " TEXT, "
            + TITLE + " TEXT, "
            + SUMMARY + " TEXT, "
            + CONTENT + " TEXT, "
            + TAG + " TEXT, "
            + IMAGE_URL + " TEXT, "
            + AUDIO_URL + " TEXT, "
            + VIDEO_URL + " TEXT, "
            + BUTTONS + " TEXT, "
            + METADATA + " TEXT, "
            + PUB_DATE + " TEXT, "
            + PUB_TIME + " INTEGER, "
            + IMAGE_PATH + " TEXT, "
            + AUDIO_PATH + " TEXT, "
            + VIDEO_PATH + " TEXT, "
            + DATE + " INTEGER)";
}
