/*
 * The user's favourite lessons: the lesson ids of the stored account (UserProfile.getLessons), which
 * LessonFavorite refreshes after each change.
 */
package io.github.renmezo.easynews.lessonfavorite;

import android.content.Context;

import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.UserProfile;

import java.util.Arrays;

public class FavoriteStore {

    /** Empty when there is no stored account. */
    public static String[] getFavoriteIds(Context context) {
        UserProfile account = NetworkUtils.getAccount(context);
        return (account != null && account.getLessons() != null) ? account.getLessons() : new String[0];
    }

    public static boolean isFavorite(Context context, String lessonId) {
        return Arrays.asList(getFavoriteIds(context)).contains(lessonId);
    }
}
