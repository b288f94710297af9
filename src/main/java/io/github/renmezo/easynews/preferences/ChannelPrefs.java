/*
 * Saves a Channel as Gson JSON under one key of the CHANNEL preferences file, replacing any
 * channel saved earlier. The saved (followed) channels are the account's, as last fetched.
 */
package io.github.renmezo.easynews.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.user.UserProfile;

public class ChannelPrefs {
    private static final String PREF_NAME_CHANNEL = "CHANNEL";
    private static final String DEFUALT_CHANNTL = "DEFUALT_CHANNTL";
    // -------------------------------------------

    public static void saveDefaultChannel(Context context, Channel channel) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_CHANNEL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        // Gson serializes the channel's fields by reflection, and a null channel is written as the
        // text "null".
        String json = gson.toJson(channel);
        editor.putString(DEFUALT_CHANNTL, json);
        editor.apply();
    }

    /** The ids of the channels the user follows; none when there is no account. */
    public static String[] getSavedChannels(Context context) {
        UserProfile account = NetworkUtils.getAccount(context);
        return account != null ? account.getChannels() : new String[0];
    }
}
