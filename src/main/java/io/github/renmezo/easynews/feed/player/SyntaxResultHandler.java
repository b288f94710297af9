/*
 * Receives the syntax analysis result for a BaseFeedFragment and writes into its package fields.
 * Both arrays are read by position: 0 is the title, 1 the summary and 2 the content, so each must
 * hold at least three entries. On success it shows the analysis, counts a daily use for a user who
 * is not logged in, and caches the HTML and maps for later toggles. On failure it only hides the
 * spinner and shows a toast.
 */
package io.github.renmezo.easynews.feed.player;

import android.view.View;
import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.SyntaxAnalyzer;
import io.github.renmezo.easynews.dictionary.HtmlCleaner;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.api.message.CoinUtils;

import java.util.ArrayList;
import java.util.Map;

class SyntaxResultHandler implements SyntaxAnalyzer.SyntaxCallback {
    final BaseFeedFragment feedFragment;

    SyntaxResultHandler(BaseFeedFragment ff) {
        feedFragment = ff;
    }

    @Override
    public void onSyntaxError() {
        // syntaxShown and the icon are left as they were, so the next tap tries the analysis
        // again.
        feedFragment.loadingView.setVisibility(View.GONE);
        Toast.makeText(feedFragment.context, feedFragment.getString(R.string.syntax_analyze_fail), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSyntaxAnalyzed(String[] analyzedHtml, ArrayList<Map<String, HtmlCleaner>> metadataMap) {
        feedFragment.syntaxShown = true;
        feedFragment.syntaxToggle.setImageResource(R.drawable.ic_analyze_filled);
        feedFragment.loadingView.setVisibility(View.GONE);
        // Each section's map goes with its own HTML, so a tapped link is looked up only within
        // that section.
        feedFragment.loadTitleWithMetadata(analyzedHtml[0], metadataMap.get(0));
        feedFragment.loadSummaryWithMetadata(analyzedHtml[1], metadataMap.get(1));
        feedFragment.loadContentWithMetadata(analyzedHtml[2], metadataMap.get(2));
        if (!NetworkUtils.isLoggedIn(feedFragment.requireContext())) {
            CoinUtils.incrementDailyUse(feedFragment.context);
        }
        // The cache is filled after the views are loaded; the next turn-on in setupToolbarButtons
        // reads these fields instead of calling SyntaxAnalyzer.
        feedFragment.syntaxCached = true;
        feedFragment.analyzedTitleHtml = analyzedHtml[0];
        feedFragment.titleMetadata = metadataMap.get(0);
        feedFragment.analyzedSummaryHtml = analyzedHtml[1];
        feedFragment.summaryMetadata = metadataMap.get(1);
        feedFragment.analyzedContentHtml = analyzedHtml[2];
        feedFragment.contentMetadata = metadataMap.get(2);
    }
}
