package io.github.renmezo.easynews.podcast.ui;

import android.widget.Toast;

import io.github.renmezo.easynews.core.common.CoinUtils;
import io.github.renmezo.easynews.core.common.UiUtils;
import io.github.renmezo.easynews.core.podcast.PodcastApi;
import io.github.renmezo.easynews.core.prefs.NetworkUtils;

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

        if (!NetworkUtils.isPremium(podcastFragment.context)) {
            CoinUtils.consumeCoin();
        }
        podcastFragment.subscribed = true;
        podcastFragment.podcast.incrementFavorites();

        podcastFragment.updateUi();
        podcastFragment.changeListener.onChanged();
    }
}
