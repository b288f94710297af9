/*
 * Bottom sheet with download and report buttons for a feed. Each tap calls the listener the host
 * set through the matching setter, then calls O1. The buttons are found in onCreateView and wired
 * in onViewCreated, so both listeners must be set before the user can tap.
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
    private OnDownloadListener downloadListener;
    private OnReportListener reportListener;



    public interface OnDownloadListener {
        void onDownload();
    }

    public interface OnReportListener {
        void onReport();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        downloadButton.setOnClickListener(view1 -> {
            // The listener is not null-checked, so a tap with no setDownloadListener call reaches
            // a null reference.
            downloadListener.onDownload();
            O1();

        });

        reportButton.setOnClickListener(view1 -> {
            reportListener.onReport();
            O1();

        });

    }

    public void setDownloadListener(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setReportListener(OnReportListener reportListener) {
        this.reportListener = reportListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through a ContextThemeWrapper built on UiUtils.getThemeResId, so the buttons
        // use the theme that method returns.
        LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(t(), UiUtils.getThemeResId()));
        View v = contextInflater.inflate(R.layout.bottom_sheet_feed_actions, container,false);
        downloadButton = v.findViewById(R.id.download);
        reportButton = v.findViewById(R.id.report);
        return v;
    }
}
