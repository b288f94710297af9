/*
 * Shows a small bottom sheet with two actions for one URL: hand a download request to a listener,
 * or copy the URL to the clipboard. The URL travels in the fragment arguments from newInstance to
 * onCreateView. onCreateView reads it and hides the download button when it is empty. onAttach
 * stores the context that the copy action later uses. onViewCreated wires both buttons, and each
 * button dismisses the sheet after acting.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;

public class PodcastActionsSheet extends BottomSheetDialogFragment {

    public interface ActionListener {
        void onDownload();
    }

    private Context context;
    private Button downloadButton;
    private Button copyButton;
    private PodcastActionsSheet.ActionListener listener;
    private String url;

    /**
     * The URL goes into the arguments Bundle under the key "url", so it outlives fragment
     * recreation; onCreateView reads it back with the same key.
     */
    public static PodcastActionsSheet newInstance(String url) {
        PodcastActionsSheet sheet = new PodcastActionsSheet();
        Bundle b = new Bundle();
        b.putString("url", url);
        sheet.setArguments(b);
        return sheet;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setListener must run before the
                // sheet is shown.
                listener.onDownload();
                dismiss();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // "comment" is only the clip's label; the copied text is the URL.
                ClipData clip = ClipData.newPlainText("comment", url);
                // getSystemService may return null, and in that case nothing is copied, but the
                // sheet still closes.
                if (clipboard != null)
                    clipboard.setPrimaryClip(clip);

                dismiss();
            }
        });
    }

    public void setListener(PodcastActionsSheet.ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater with a theme wrapper makes the layout use the theme id from UiUtils
        // rather than the inflater's own theme.
        inflater = inflater
                .cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));
        View v = inflater
                .inflate(R.layout.bottom_sheet_podcast_actions, container, false);

        // newInstance must be given a non-null URL, because isEmpty is called on it right below.
        url = getArguments().getString("url");

        downloadButton = v.findViewById(R.id.download_radio);

        // With an empty URL only the copy button remains, and it copies an empty string.
        if (url.isEmpty())
            downloadButton.setVisibility(View.GONE);

        copyButton = v.findViewById(R.id.copy_radio_link);

        return v;
    }
}
