/*
 * Handles the server's answer to a favorite request from a PodcastListAdapter2 row. An error shows
 * the message and calls notifyItemChanged on the row's position. Success marks the Podcast
 * favorited, adds its id to favoriteIds so the next bind shows the added icon, calls
 * notifyItemChanged and refreshes favorites and player on the PodcastFragment.
 */
package io.github.renmezo.easynews.adapter;

import android.widget.Toast;

import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.preferences.NetworkUtils;

class AddFavoriteCallback implements PodcastApi.SubscribeResultListener {
    final Podcast podcast;
    final int position;
    final PodcastListAdapter2 adapter;

    AddFavoriteCallback(PodcastListAdapter2 adapter, Podcast podcast, int position) {
        this.adapter = adapter;
        this.podcast = podcast;
        this.position = position;
    }

    @Override
    public void err(String errorMessage) {
        UiUtils.showToast(errorMessage, Toast.LENGTH_SHORT);
        adapter.notifyItemChanged(position);
    }

    @Override
    public void suc(String message) {
        // When no user is logged in, a successful favorite clears the coins that
        // CoinUtils.canTranslate checked before the request.
        if (!NetworkUtils.isLoggedIn(adapter.context)) {
            CoinUtils.clearCoins();
        }
        podcast.incrementFavorites();
        adapter.favoriteIds.add(podcast.getUrl());
        adapter.notifyItemChanged(position);
        adapter.callback.refreshFavorites();
        adapter.callback.refreshPlayer();
    }
}
