/*
 * Shows the names of saved channels in a full-height bottom sheet, with no paging and no request
 * over the network. onAttach only keeps the context. onCreateView builds the list with a
 * ChannelListAdapter, empties its name list and then fills it through loadSavedChannels. The names
 * come from ChannelPrefs only when the hasSavedChannels flag on the ELer instance is true.
 * Otherwise the list stays empty and the progress card keeps the visibility it was inflated with.
 */
package io.github.renmezo.easynews.channel.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.ChannelListAdapter;
import io.github.renmezo.easynews.preferences.ChannelPrefs;
import io.github.renmezo.easynews.api.message.UiUtils;

public class SubscribedChannelsSheet extends BottomSheetDialogFragment {
    public static final String TAG = SubscribedChannelsSheet.class.getName();

    private ChannelListAdapter adapter;
    private RecyclerView recyclerView;
    private MaterialCardView progressCard;

    private Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Runs at show time: finds the design_bottom_sheet frame and passes the full display
        // height in pixels and STATE_EXPANDED to its behavior, as the other sheets do.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            // Whole-display metrics from Resources.getSystem(), so the value is the screen height,
            // not the window's.
            int height = Resources.getSystem().getDisplayMetrics().heightPixels;

            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(height);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UiUtils.isNightMode()) {
            setStyle(STYLE_NORMAL, R.style.DarkTheme);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_channel, container, false);

        ImageButton closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(view1 -> dismiss());

        progressCard = view.findViewById(R.id.preparing_pb);
        recyclerView = view.findViewById(R.id.recyclerview);

        setupRecycler();
        // Emptying the names first means the list holds only what loadSavedChannels adds next.
        adapter.getChannelNames().clear();
        loadSavedChannels();

        return view;
    }

    private void loadSavedChannels() {
        // When this flag is false ChannelPrefs is never read, nothing is added and the progress
        // card is not hidden.
        boolean hasChannels = ELer.getInstance().loggedIn;
        if (hasChannels) {
            String[] channelNames = ChannelPrefs.getSavedChannels(context);
            adapter.addChannels(channelNames);

            // The card is hidden only after the names are in the adapter.
            progressCard.setVisibility(View.GONE);
        }
    }

    private void setupRecycler() {
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Built with only a context and no load-more callback, since the full saved list is added
        // at once.
        adapter = new ChannelListAdapter(context);
        recyclerView.setAdapter(adapter);
    }
}
