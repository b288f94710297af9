/*
 * Runs a paged search over posts for one query and shows the matching feed items in a full-height
 * bottom sheet, reusing the channel-search layout. The query goes from newInstance to onAttach
 * under the key text. onCreateView shows the query in the header, builds a FeedAdapter, clears its
 * feeds and requests the first page. Further pages come from the adapter's load-more callback,
 * which calls searchPosts(false) while hasMore is true. Each request asks FeedSearch for 9 items
 * starting at the current list size.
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
import io.github.renmezo.easynews.adapter.FeedAdapter;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.search.FeedSearch;

import java.util.ArrayList;

public class SearchResultsSheet extends BottomSheetDialogFragment {
    public static final String TAG = SearchResultsSheet.class.getName();

    private Context context;
    private RecyclerView recyclerView;

    private FeedAdapter adapter;
    private MaterialCardView progressCard;

    private String query;

    /**
     * Holds the value from the last response and is cleared while a request is in flight, so the
     * load-more callback then only calls resetLoading.
     */
    private boolean hasMore;

    public static SearchResultsSheet newInstance(String query) {
        final SearchResultsSheet sheet = new SearchResultsSheet();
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
        // The layout is shared with the channel search sheet, so it must keep the close, tag,
        // preparing_pb and recyclerview ids looked up below.
        View view = inflater.inflate(R.layout.bottom_sheet_search_channel, container, false);

        ImageButton closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(view1 -> dismiss());

        TextView tagText = view.findViewById(R.id.tag);
        // The query follows a fixed prefix and a space, as in the channel search sheet.
        tagText.setText("\uD83D\uDD0D " + query);

        progressCard = view.findViewById(R.id.preparing_pb);
        recyclerView = view.findViewById(R.id.recyclerview);

        setupRecycler();
        adapter.clearFeeds();
        searchPosts(true);

        return view;
    }

    private void setupRecycler() {
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerView.setHasFixedSize(true);

        // When hasMore is false the callback only calls resetLoading, which ends the adapter's
        // loading state without sending a request.
        adapter = new FeedAdapter(this.context, recyclerView, () -> {
            if (hasMore) {
                searchPosts(false);
            } else {
                adapter.resetLoading();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void searchPosts(final boolean refresh) {
        if (refresh) progressCard.setVisibility(View.VISIBLE);

        // The offset is the number of items already held: with 9 loaded it is 9, so the second
        // page asks for hits from 9 on.
        int hitIndex = adapter.getFeeds().size();
        // Cleared before sending so scroll triggers during the request take the resetLoading
        // branch until onResults stores the real value.
        hasMore = false;

        // 9 results per page
        FeedSearch.search(context, query, hitIndex, 9,
                new FeedSearch.FeedSearchCallback() {
                    @Override
                    public void onResults(boolean hasMore, int hitIndex, ArrayList<FeedItem> resultFeedItems) {
                        if (refresh) progressCard.setVisibility(View.GONE);

                        // The parameter named hasMore shadows the field, hence the qualified
                        // assignment.
                        SearchResultsSheet.this.hasMore = hasMore;

                        // A refresh empties the list before adding the page, so the first page
                        // replaces whatever was shown instead of being appended.
                        if (refresh) adapter.getFeeds().clear();

                        adapter.addFeeds(resultFeedItems, SearchResultsSheet.this.hasMore);
                        adapter.resetLoading();
                    }
                });
    }
}
