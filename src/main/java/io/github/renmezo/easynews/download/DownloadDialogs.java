/*
 * Opens the download UI for a feed item or a podcast episode: each method builds a dialog fragment
 * with its factory method and shows it on the hosting activity's support fragment manager under a
 * fixed tag.
 */
package io.github.renmezo.easynews.download;

import android.content.Context;

import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.podcast.Episode;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.feedsheet.FeedDownloadDialog;
import io.github.renmezo.easynews.podcast.ui.PodcastDownloadSheet;

public class DownloadDialogs {
    /**
     * Feed_Downloader
     */
    public static void showFeedDownloader(Context context, FeedItem feed, boolean isFavor) {
        // The context must be an AppCompatActivity; any other context makes this cast throw
        // ClassCastException before the dialog is built.
        androidx.fragment.app.FragmentManager fragmentManager = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
        FeedDownloadDialog feedD = FeedDownloadDialog.newInstance(feed, isFavor);
        // The tag lets the fragment manager find this dialog again later, for example with
        // findFragmentByTag.
        feedD.show(fragmentManager, "feed_downloader");
    }

    /**
     * Podcast Downloader
     */
    public static void showPodcastDownloader(Context context, Podcast podcast, Episode episode) {
        androidx.fragment.app.FragmentManager fragmentManager = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
        PodcastDownloadSheet podcastDSheet = PodcastDownloadSheet.newInstance(podcast, episode);
        podcastDSheet.show(fragmentManager, "podcast_downloader");
    }
}
