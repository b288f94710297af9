/*
 * Handles the server's answer to a disfavor request started from a PodcastListAdapter2 row. On
 * failure it shows the message and calls notifyItemChanged on the row's position. On success it
 * marks the Podcast unfavorited, drops its id from the adapter's favoriteIds, calls
 * notifyItemChanged for the row and asks the PodcastFragment to refresh favorites and player.
 */
package io.github.renmezo.easynews.adapter;

import android.widget.Toast;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.podcast.PodcastApi;

class RemoveFavoriteCallback implements PodcastApi.UnsubscribeResultListener {
    final Podcast podcast;
    final int position;
    final PodcastListAdapter2 adapter;

    RemoveFavoriteCallback(PodcastListAdapter2 adapter, Podcast podcast, int position) {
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
        podcast.decrementFavorites();
        adapter.favoriteIds.remove(podcast.getUrl());
        adapter.notifyItemChanged(position);
        adapter.callback.refreshFavorites();
        adapter.callback.refreshPlayer();
    }
}
