/*
 * Handles the result of a report sent from ReportFeedDialogFragment by showing a snackbar for
 * failure or success. The text comes from the dialog's context, which was captured in onAttach and
 * is read after the dialog has already been dismissed.
 */
package io.github.renmezo.easynews.dialog2;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.feed.remote.FeedFetcher;
import io.github.renmezo.easynews.api.message.UiUtils;

class ReportCallback implements FeedFetcher.FeedbackCallback {

    final ReportFeedDialogFragment dialog;

    ReportCallback(ReportFeedDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onError() {
        UiUtils.showSnackbar(dialog.context.getString(R.string.report_fail));
    }

    @Override
    public void suc() {
        UiUtils.showSnackbar(dialog.context.getString(R.string.report_sent));
    }
}
