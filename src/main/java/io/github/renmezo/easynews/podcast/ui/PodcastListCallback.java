/*
 * Receives a page of podcasts from PodcastApi for PodcastListFragment. It records the hasMore flag
 * on the fragment, appends the podcasts to the fragment's adapter with that flag, and then ends
 * the adapter's loading state.
 */
package io.github.renmezo.easynews.podcast.ui;

import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.podcast.Podcast;

import java.util.List;

class PodcastListCallback implements PodcastApi.PodcastListListener {
    final PodcastListFragment fragment;

    PodcastListCallback(PodcastListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPodcasts(boolean hasMore, List<Podcast> podcastList) {
        fragment.hasMore = hasMore;

        fragment.adapter.addItems(podcastList, hasMore);
        fragment.adapter.finishLoading();
    }
}
