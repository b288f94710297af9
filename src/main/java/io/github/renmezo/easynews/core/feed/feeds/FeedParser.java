/*
 * Turns the server's feed objects (search results, channel pages, home feeds) into FeedItems. A
 * missing field takes an empty default; a malformed array is logged and gives null, as
 * ChannelParser does.
 */
package io.github.renmezo.easynews.core.feed.feeds;

import io.github.renmezo.easynews.f.feed.FeedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers pass any array of feed objects; a single object is first wrapped in an array, as
 * FeedFetcher does.
 */
public class FeedParser {

    /**
     * An empty array gives an empty list. Any JSONException, such as an element that is not an
     * object, drops the whole result and gives null.
     */
    public static ArrayList<FeedItem> parseFeeds(JSONArray feedsArray) {
        try {
            ArrayList<FeedItem> feeds = new ArrayList<>();
            for (int i = 0; i < feedsArray.length(); i++) {
                JSONObject feedObject = feedsArray.getJSONObject(i);

                // Feeds without "buttons" get an empty array rather than null.
                String[] buttons = new String[0];
                JSONArray buttonsArray = feedObject.optJSONArray("buttons");
                if (buttonsArray != null) {
                    buttons = new String[buttonsArray.length()];
                    for (int j = 0; j < buttonsArray.length(); j++) {
                        buttons[j] = buttonsArray.getString(j);
                    }
                }

                feeds.add(new FeedItem(
                        feedObject.optString("id"),
                        feedObject.optString("url"),
                        feedObject.optString("channel_id"),
                        feedObject.optString("channel_title"),
                        feedObject.optString("channel_logo_url"),
                        feedObject.optString("title"),
                        feedObject.optString("summary"),
                        feedObject.optString("content"),
                        feedObject.optString("tag"),
                        feedObject.optString("image_url"),
                        feedObject.optString("audio_url"),
                        feedObject.optString("video_url"),
                        buttons,
                        feedObject.has("metadata") ? feedObject.get("metadata").toString() : "",
                        feedObject.optString("date"),
                        feedObject.optLong("pub_time")));
            }
            return feeds;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after an exception; the caller must handle the null.
        return null;
    }
}
