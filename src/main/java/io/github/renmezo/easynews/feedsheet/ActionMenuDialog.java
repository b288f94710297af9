/*
 * Bottom sheet with download, report and share buttons for a feed. Each tap calls the listener the
 * host set through the matching setter, then dismisses. The buttons are found in onCreateView and
 * wired in onViewCreated; a report or share button whose listener was not set is hidden.
 */
package io.github.renmezo.easynews.feedsheet;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;

public class ActionMenuDialog extends BottomSheetDialogFragment {
    
    private Button downloadButton;
    private Button reportButton;
    private Button shareButton;
    private OnDownloadListener downloadListener;
    private OnReportListener reportListener;
    private OnShareListener shareListener;



    public interface OnDownloadListener {
        void onDownload();
    }

    public interface OnReportListener {
        void onReport();
    }

    public interface OnShareListener {
        void onShare();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        downloadButton.setOnClickListener(view1 -> {
            // The listener is not null-checked, so a tap with no setDownloadListener call reaches
            // a null reference.
            downloadListener.onDownload();
            dismiss();

        });

        reportButton.setVisibility(reportListener != null ? View.VISIBLE : View.GONE);
        reportButton.setOnClickListener(view1 -> {
            reportListener.onReport();
            dismiss();

        });

        shareButton.setVisibility(shareListener != null ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(view1 -> {
            shareListener.onShare();
            dismiss();
        });

    }

    public void setDownloadListener(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setReportListener(OnReportListener reportListener) {
        this.reportListener = reportListener;
    }

    public void setShareListener(OnShareListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through a ContextThemeWrapper built on UiUtils.getThemeResId, so the buttons
        // use the theme that method returns.
        LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));
        View v = contextInflater.inflate(R.layout.bottom_sheet_feed_actions, container,false);
        downloadButton = v.findViewById(R.id.download);
        reportButton = v.findViewById(R.id.report);
        shareButton = v.findViewById(R.id.share);
        return v;
    }
}
