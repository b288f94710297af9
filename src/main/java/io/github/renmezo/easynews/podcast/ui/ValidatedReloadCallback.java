package io.github.renmezo.easynews.podcast.ui;

import android.widget.Toast;

import io.github.renmezo.easynews.core.util.CoinUtils;
import io.github.renmezo.easynews.core.util.UiUtils;
import io.github.renmezo.easynews.core.podcast.PodcastApi;
import io.github.renmezo.easynews.core.helper.NetworkUtils;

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
        if (!NetworkUtils.isOnline(fragment.context)) {
            CoinUtils.showCoinNotice();
        }

        if (fragment.M() != null) {
            ((PodcastFragment) fragment.M()).refreshFavorites();
            ((PodcastFragment) fragment.M()).refreshDashboard();
        }

        fragment.updateFavoriteState();
    }
}
