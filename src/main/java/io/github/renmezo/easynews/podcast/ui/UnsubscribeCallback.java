/*
 * Handles the result of a disfavor request sent from PodcastIntroFragment. An error string is
 * shown as a short toast. On success subscribed is cleared, the podcast's count is decremented,
 * the sheet is redrawn and its change listener is told, with no coin handling.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.widget.Toast;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.PodcastApi;

class UnsubscribeCallback implements PodcastApi.UnsubscribeResultListener {
    final PodcastIntroFragment podcastFragment;

    UnsubscribeCallback(PodcastIntroFragment podcastFragment) {
        this.podcastFragment = podcastFragment;
    }

    @Override
    public void err(String error) {
        UiUtils.showToast(error, Toast.LENGTH_SHORT);
    }

    @Override
    public void suc(String result) {
        // State changes before updateUi, so the add icon and the lower count appear together, for
        // example 5 becoming 4.
        podcastFragment.subscribed = false;
        podcastFragment.podcast.decrementFavorites();
        podcastFragment.updateUi();
        if (podcastFragment.changeListener != null) {
            podcastFragment.changeListener.onChanged();
        }
    }
}
