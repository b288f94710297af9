/*
 * Podcast helpers tied to the user's account and local audio storage. They cover a download gate
 * that lets users who are not logged in store fewer than 10 audio rows, a duplicate check before
 * the downloader opens, lookups from category keys to drawables and localized names, and the
 * relative path scheme for episode files. downloadIfAllowed is the entry point and reaches
 * downloadEpisode either directly or from the DatabaseHelper.countRows callback.
 */
package io.github.renmezo.easynews.podcast;

import android.content.Context;
import android.database.Cursor;
import android.webkit.URLUtil;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.core.audio.AudioPathResolver;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.download.DownloadDialogs;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;

public class FavoritesStore {

    /**
     * Logged-in users skip the count. Otherwise, with 9 rows in AudioTable the download proceeds,
     * while at 10 or more the upgrade dialog is shown instead.
     */
    public static void downloadIfAllowed(final Context context, final Podcast podcast, final Episode episode) {
        if (NetworkUtils.isLoggedIn(context)) {
            downloadEpisode(context, podcast, episode);
        } else {
            DatabaseHelper.countRows(context, AudioTable.CONTENT_URI, count -> {
                if (count < 10) {
                    downloadEpisode(context, podcast, episode);
                } else {
                    int idRecommend = R.string.add_more_than_10_audios_to_player;
                    String msg = context.getString(R.string.please_upgrade_to_prime_plan, context.getString(idRecommend));
                    UiUtils.showUpgradePlanDialog(context, msg);
                }
            });
        }
    }

    /**
     * Keys match those of getCategoryName. An unknown key returns -1, so callers must check for -1
     * before using the result as a drawable id.
     */
    public static int getCategoryIcon(String name) {
        switch (name) {
            case "arts":
                return R.drawable.arts;
            case "business":
                return R.drawable.business;
            case "comedy":
                return R.drawable.comedy;
            case "education":
                return R.drawable.education;
            case "fiction":
                return R.drawable.fiction;
            case "history":
                return R.drawable.history;
            case "health_fitness":
                return R.drawable.health_fitness;
            case "kids_family":
                return R.drawable.kids_family;
            case "leisure":
                return R.drawable.leisure;
            case "music":
                return R.drawable.music;
            case "news":
                return R.drawable.news;
            case "science_technology":
                return R.drawable.science_technology;
            case "society_culture":
                return R.drawable.society_culture;
            case "sports":
                return R.drawable.sports;
            default:
                return -1;
        }
    }

    /**
     * Returns an empty array when there is no account, so callers can iterate without a null check
     * on that path.
     */
    public static String[] getCategories(Context context) {
        UserProfile account = NetworkUtils.getAccount(context);
        return (account != null) ? account.getPodcasts() : new String[0];
    }

    /**
     * Unknown keys return an empty string. The key set mirrors getCategoryIcon, so a new category
     * needs both switches updated.
     */
    public static String getCategoryName(Context context, String key) {
        switch (key) {
            case "arts":
                return context.getString(R.string.arts);
            case "business":
                return context.getString(R.string.business);
            case "comedy":
                return context.getString(R.string.comedy);
            case "education":
                return context.getString(R.string.education);
            case "fiction":
                return context.getString(R.string.fiction);
            case "history":
                return context.getString(R.string.history);
            case "health_fitness":
                return context.getString(R.string.health_fitness);
            case "kids_family":
                return context.getString(R.string.kids_family);
            case "leisure":
                return context.getString(R.string.leisure);
            case "music":
                return context.getString(R.string.music);
            case "news":
                return context.getString(R.string.news);
            case "science_technology":
                return context.getString(R.string.science_technology);
            case "society_culture":
                return context.getString(R.string.society_culture);
            case "sports":
                return context.getString(R.string.sports);
            default:
                return "";
        }
    }

    /**
     * Looks up AudioTable rows by the id AudioPathResolver builds for this podcast and episode.
     * Zero rows opens the downloader and one row shows a snackbar; any other count, or a query
     * error, does nothing.
     */
    private static void downloadEpisode(Context context, Podcast podcast, Episode episode) {
        String audioPath = AudioPathResolver.getAudioId(podcast, episode);
        String selection = "audio_id=? "; String[] selectionArgs = {audioPath};

        DatabaseHelper.queryRecords(context, AudioTable.CONTENT_URI, null, selection,
                selectionArgs, null, new DatabaseCallback<Cursor>() {
            @Override
            public void onSuccess(Cursor mCursor) {
                if (mCursor.getCount() == 0) {
                    DownloadDialogs.showPodcastDownloader(context, podcast, episode);
                } else if (mCursor.getCount() == 1) {
                    UiUtils.showSnackbar(context.getString(R.string.already_downloaded));
                }
            }

            @Override
            public void onError(String err) {

            }
        });
    }

    /**
     * Example: podcastId abc gives podcasts/abc.
     */
    public static String getPodcastDir(String podcastId) {
        return "podcasts/" + podcastId;
    }
    /**
     * Appends the file name URLUtil.guessFileName derives from the episode URL to
     * getPodcastDir(podcastId).
     */
    public static String getDownloadPath(String podcastId, String url) {
        return getPodcastDir(podcastId) + "/" + URLUtil.guessFileName(url, null, null);
    }
}
