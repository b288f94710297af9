package io.github.renmezo.easynews.podcast.ui;

import io.github.renmezo.easynews.core.podcast.PodcastApi;
import io.github.renmezo.easynews.core.podcast.Podcast;

import java.util.List;

class PodcastListCallback implements PodcastApi.PodcastListListener {
    final PodcastListFragment fragment;

    PodcastListCallback(PodcastListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPodcastsLoaded(boolean hasMore, List<Podcast> podcastList) {
        fragment.hasMore = hasMore;

        fragment.adapter.addPodcasts(podcastList, hasMore);
        fragment.adapter.finishLoading();
    }
}
