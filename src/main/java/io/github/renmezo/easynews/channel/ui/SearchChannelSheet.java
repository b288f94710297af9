/*
 * Runs a paged channel search for one query and shows the hits in a full-height bottom sheet.
 * newInstance stores the query under the key text, and onAttach reads it back. onCreateView puts
 * the query in the header, builds a PagedChannelAdapter, resets it and requests the first page.
 * Later pages come from the adapter's load-more callback, which calls searchChannels(false) as
 * long as the last response set hasMore. Each request asks ChannelSearch for 9 hits, starting
 * after the channels already held.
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
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.PagedChannelAdapter;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.search.ChannelSearch;

import java.util.ArrayList;

public class SearchChannelSheet extends BottomSheetDialogFragment {
    public static final String TAG = SearchChannelSheet.class.getName();

    private Context context;
    private RecyclerView recyclerView;

    private PagedChannelAdapter adapter;
    private MaterialCardView progressCard;

    private String query;

    /**
     * Holds the value from the last response. It is false while a request is in flight, so
     * load-more callbacks then do not start another search.
     */
    private boolean hasMore;

    public static SearchChannelSheet newInstance(String query) {
        SearchChannelSheet sheet = new SearchChannelSheet();
        Bundle args = new Bundle();
        args.putString("text", query);
        sheet.setArguments(args);

        return sheet;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Runs at show time: finds the design_bottom_sheet frame and passes the full display
        // height in pixels and STATE_EXPANDED to its behavior.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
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

        query = getArguments().getString("text");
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
        View view = inflater.inflate(R.layout.bottom_sheet_search_channel, container, false);

        ImageButton closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(view1 -> dismiss());

        TextView tagText = view.findViewById(R.id.tag);
        // The query follows a fixed prefix and a space; an empty query shows only the prefix.
        tagText.setText("\uD83D\uDD0D " + query);

        progressCard = view.findViewById(R.id.preparing_pb);
        recyclerView = view.findViewById(R.id.recyclerview);

        setupRecycler();
        adapter.clear();

        searchChannels(true);

        return view;
    }

    private void setupRecycler() {
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Called when the list wants more. With hasMore false it only calls finishLoading, so the
        // adapter leaves its loading state without a request.
        adapter = new PagedChannelAdapter(this.context, recyclerView, () -> {
            if (hasMore) {
                searchChannels(false);
            } else {
                adapter.finishLoading();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void searchChannels(final boolean refresh) {
        if (refresh) progressCard.setVisibility(View.VISIBLE);

        // The offset is the number of channels already held: after two full pages of 9 it is 18,
        // so the next request asks for hits from 18 on.
        int hitIndex = adapter.getChannels().size();
        // Cleared before the request so callbacks arriving while it is in flight take the
        // finishLoading branch; onResults then stores the real value.
        hasMore = false;

        // 9 results per page
        ChannelSearch.search(context, query, hitIndex, 9, new ChannelSearch.ChannelSearchCallback() {
            @Override
            public void onResults(boolean hasMore, int hitIndex, ArrayList<Channel> resultChannels) {
                if (refresh) progressCard.setVisibility(View.GONE);

                // The callback's hasMore parameter shadows the field, hence the qualified name.
                SearchChannelSheet.this.hasMore = hasMore;

                // On refresh the old hits are dropped before the page is added, so the first page
                // replaces the list rather than following it.
                if (refresh) adapter.getChannels().clear();

                adapter.addPage(resultChannels, SearchChannelSheet.this.hasMore);
                adapter.finishLoading();
            }
        });
    }
}
