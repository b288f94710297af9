/*
 * Keeps podcast search history as a raw string and one Podcast object as Gson JSON in the private
 * "PODCAST" file. setIntro serializes whatever it is given and getIntro parses it back, so
 * Podcast's fields must stay Gson-compatible for stored data to load.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.github.renmezo.easynews.podcast.Podcast;

public class PodcastPrefs {

    public static String getSearchHistory(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PODCAST", Context.MODE_PRIVATE);
        return preferences.getString("PODCAST_SEARCH_HISTORY", "");
    }

    public static Podcast getIntro(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PODCAST", Context.MODE_PRIVATE);
        // With nothing stored, the empty default makes Gson return null, so callers must handle a
        // null Podcast.
        return new Gson().fromJson(preferences.getString("PODCAST_INTRO", ""), Podcast.class);
    }

    public static void setSearchHistory(Context context, String searchHistory) {
        SharedPreferences preferences = context.getSharedPreferences("PODCAST", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PODCAST_SEARCH_HISTORY", searchHistory);
        editor.apply();
    }

    public static void setIntro(Context context, Podcast intro) {
        SharedPreferences preferences = context.getSharedPreferences("PODCAST", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PODCAST_INTRO", new Gson().toJson(intro));
        editor.apply();
    }

}
