/*
 * Receives the furigana request's result for a BaseFeedFragment and writes straight into its
 * package fields. On success it caches the unescaped HTML, marks furigana as cached and shown,
 * hides the spinner, loads all three views, and counts a daily use for a user who is not logged
 * in. On error it shows a snackbar and puts back the add icon, leaving the flags unchanged.
 */
package io.github.renmezo.easynews.feed.player;

import android.view.View;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.furigana2.FuriganaRequester;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;

class FuriganaResultHandler implements FuriganaRequester.NewsFuriganaCallback {
    final BaseFeedFragment feedFragment;

    FuriganaResultHandler(BaseFeedFragment ff) {
        this.feedFragment = ff;
    }

    @Override
    public void onFurigana(String furiganaTitle, String furiganaSummary, String furiganaContent) {
        // 获取成功

        feedFragment.furiganaCached = true;
        feedFragment.furiganaShown = true;
        feedFragment.loadingView.setVisibility(View.GONE);
        feedFragment.furiganaToggle.setImageResource(R.drawable.ic_remove_furigana);
        // The unescaped strings are stored so that later turn-ons in setupToolbarButtons reload
        // them without a new request.
        feedFragment.cachedTitleHtml = FeedHelper.unescapeHtml(furiganaTitle);
        feedFragment.cachedSummaryHtml = FeedHelper.unescapeHtml(furiganaSummary);
        feedFragment.cachedContentHtml = FeedHelper.unescapeHtml(furiganaContent);
        feedFragment.loadTitle(feedFragment.cachedTitleHtml);
        feedFragment.loadSummary(feedFragment.cachedSummaryHtml);
        feedFragment.loadContentPlain(feedFragment.cachedContentHtml);
        // Only users who are not logged in have a daily use counted.
        if (!NetworkUtils.isLoggedIn(feedFragment.requireContext())) {
            CoinUtils.incrementDailyUse(feedFragment.context);
        }
    }

    @Override
    public void onError(String errorMsg) {
        UiUtils.showSnackbar(errorMsg);
        feedFragment.loadingView.setVisibility(View.GONE);
        feedFragment.furiganaToggle.setImageResource(R.drawable.ic_add_furigana);
    }
}
