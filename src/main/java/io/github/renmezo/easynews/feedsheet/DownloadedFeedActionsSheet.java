/*
 * Bottom sheet of actions for a downloaded feed: delete, and add to player when the feed has
 * audio. newInstance stores has_audio in the argument bundle, and onCreateView reads it back. The
 * host installs the two listeners through their setters, and each button calls its listener and
 * then dismiss().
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

public class DownloadedFeedActionsSheet extends BottomSheetDialogFragment {

    private Button deleteButton;
    private Button addToPlayerButton;
    private boolean hasAudio;
    private OnDeleteListener deleteListener;
    private OnAddListener addListener;



    public interface OnDeleteListener {
        void onDelete();
    }

    public interface OnAddListener {
        void onAdd();
    }

    public static DownloadedFeedActionsSheet newInstance(boolean hasAudio) {
        DownloadedFeedActionsSheet downloadedFeedActionDialog = new DownloadedFeedActionsSheet();
        Bundle args = new Bundle();
        args.putBoolean("has_audio", hasAudio);
        downloadedFeedActionDialog.setArguments(args);
        return downloadedFeedActionDialog;
    }

    public void setAddListener(OnAddListener addListener) {
        this.addListener = addListener;
    }

    public void setDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through a ContextThemeWrapper built on UiUtils.getThemeResId, so the sheet's
        // views use that theme and not whatever theme the inflater already had.
        LayoutInflater contextInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));
        View v = contextInflater.inflate(R.layout.bottom_sheet_downloaded_feed_actions, container,false);
        hasAudio = getArguments().getBoolean("has_audio");
        deleteButton = v.findViewById(R.id.delete);

        deleteButton.setOnClickListener(view -> {
            // setDeleteListener is the only place deleteListener is assigned, so the host must
            // call it before the sheet can be tapped.
            deleteListener.onDelete();
            dismiss();

        });

        addToPlayerButton = v.findViewById(R.id.add_2_player);
        // Without audio the add button is hidden and gets no click listener, so addListener is
        // only needed when hasAudio is true.
        if (hasAudio) {
            addToPlayerButton.setOnClickListener(view -> {
                addListener.onAdd();
                dismiss();

            });
        } else {
            addToPlayerButton.setVisibility(View.GONE);
        }

        return v;
    }
}
