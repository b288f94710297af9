/*
 * Handles the result of a subscribe request from PodcastPlayerFragment: failures show the message
 * as a toast, while success clears stored coins for users who are not logged in, refreshes the
 * parent PodcastFragment's favorites and dashboard when it exists, and updates the player's
 * favorite state.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.widget.Toast;

import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.preferences.NetworkUtils;

class ValidatedReloadCallback implements PodcastApi.SubscribeResultListener {
    final PodcastPlayerFragment fragment;

    ValidatedReloadCallback(PodcastPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void err(String message) {
        UiUtils.showToast(message, Toast.LENGTH_SHORT);
    }

    @Override
    public void suc(String msg) {
        if (!NetworkUtils.isLoggedIn(fragment.context)) {
            CoinUtils.clearCoins();
        }

        // Without a parent fragment only the player's own favorite state is refreshed.
        if (fragment.getParentFragment() != null) {
            ((PodcastFragment) fragment.getParentFragment()).refreshFavorites();
            ((PodcastFragment) fragment.getParentFragment()).refreshDashboard();
        }

        fragment.updateFavoriteState();
    }
}
