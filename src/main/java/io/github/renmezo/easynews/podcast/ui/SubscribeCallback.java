/*
 * Handles the result of a favorite request sent from PodcastIntroFragment. An error string is
 * shown as a short toast. On success the sheet's state and count are updated, the sheet is redrawn
 * and its change listener is told.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.widget.Toast;

import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.preferences.NetworkUtils;

class SubscribeCallback implements PodcastApi.SubscribeResultListener {
    final PodcastIntroFragment podcastFragment;

    SubscribeCallback(PodcastIntroFragment podcastFragment) {
        this.podcastFragment = podcastFragment;
    }

    @Override
    public void err(String error) {
        UiUtils.showToast(error, Toast.LENGTH_SHORT);
    }

    @Override
    public void suc(String result) {

        // Coins are cleared only when NetworkUtils reports no login.
        if (!NetworkUtils.isLoggedIn(podcastFragment.context)) {
            CoinUtils.clearCoins();
        }
        // subscribed and the count change before updateUi, so the redraw shows the added icon and
        // the new number, for example 4 becoming 5.
        podcastFragment.subscribed = true;
        podcastFragment.podcast.incrementFavorites();

        podcastFragment.updateUi();
        if (podcastFragment.changeListener != null) {
            podcastFragment.changeListener.onChanged();
        }
    }
}
