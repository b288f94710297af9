/*
 * Shows one channel's posts for a single tag in a full-height bottom sheet, loading them page by
 * page through ChannelPostApi. newInstance stores the channel id and tag in a Bundle. onAttach
 * reads them back, so it must run before onCreateView, which shows the tag and builds the list.
 * onCreateView creates the PagedFeedAdapter and calls loadPosts(true) for the first page. After
 * that, the adapter's load-more callback calls loadPosts(false) while the shared hasMore flag is
 * true. Each later page continues from the last item held, using its guid and timestamp as the
 * cursor.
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
import io.github.renmezo.easynews.adapter.PagedFeedAdapter;
import io.github.renmezo.easynews.data.feed.channel.ChannelPostApi;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.ArrayList;

public class ChannelTagSheet extends BottomSheetDialogFragment {
    private String channelId;
    private String tag;

    private PagedFeedAdapter adapter;
    private RecyclerView recyclerView;
    private MaterialCardView progressCard;

    /**
     * Holds the value from the last response; loadPosts clears it while a next-page request is in
     * flight, so the load-more callback in setupRecycler only calls finishLoading until onResults
     * stores the new value.
     */
    private boolean hasMore;
    private Context context;

    /**
     * Both values go into the Bundle under channel_id and tag; onAttach reads the same two keys,
     * so the strings here and there must match.
     */
    public static ChannelTagSheet newInstance(String channel_id, String tag) {
        ChannelTagSheet sheet = new ChannelTagSheet();
        Bundle args = new Bundle();
        args.putString("channel_id", channel_id);
        args.putString("tag", tag);
        sheet.setArguments(args);

        return sheet;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The listener runs when the dialog is shown, looks up the design_bottom_sheet frame and
        // passes the full display height in pixels and STATE_EXPANDED to its behavior.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            // Resources.getSystem() gives whole-display metrics, so this is the screen height, not
            // the window's or the sheet's.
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

        channelId = getArguments().getString("channel_id");
        tag = getArguments().getString("tag");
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
        View view = inflater.inflate(R.layout.bottom_sheet_channel_tag, container, false);

        ImageButton closeButton = view.findViewById(R.id.close);
        closeButton.setOnClickListener(view1 -> dismiss());

        TextView tagText = view.findViewById(R.id.tag);
        // The tag is shown with a leading hash sign; a null tag would show as "#null".
        tagText.setText("#" + tag);

        progressCard = view.findViewById(R.id.preparing_pb);
        recyclerView = view.findViewById(R.id.recyclerview);

        setupRecycler();
        adapter.clear();

        loadPosts(true);

        return view;
    }


    private void loadPosts(final boolean refresh) {
        if (refresh) {
            progressCard.setVisibility(View.VISIBLE);
        }

        // An empty guid and a zero date form the cursor for a first page; they stay that way when
        // the list is empty or hasMore is already false.
        String lastGuid = "";
        long lastPubDate = 0;

        // Example: with 20 items loaded and hasMore true, the cursor becomes the guid and
        // timestamp of item 19, and hasMore is cleared so scroll triggers during this request do
        // not start a second one.
        if (adapter.getFeeds().size() > 0 && hasMore) {
            FeedItem feed = adapter.getFeeds().get(adapter.getFeeds().size() - 1);
            lastGuid = feed.getId();
            lastPubDate = feed.getPubTime();
            hasMore = false; //pause load more
        }

        ChannelPostApi.fetchEpisodes(context, channelId, tag, lastGuid, lastPubDate, new ChannelPostApi.EpisodesCallback() {
            @Override
            public void onResults(boolean hasMore, ArrayList<FeedItem> feeds) {
                // Only a refresh showed the progress card, so only a refresh hides it.
                if (refresh) progressCard.setVisibility(View.GONE);

                // The callback's hasMore parameter shadows the field, hence the qualified name;
                // this restores paging after the pause set above.
                ChannelTagSheet.this.hasMore = hasMore;
                // On refresh the old items are dropped before the page is added, so a reload
                // replaces the list rather than appending to it.
                if (refresh) adapter.getFeeds().clear();

                adapter.addPage(feeds, hasMore, channelId, false);
                adapter.finishLoading();
            }
        });
    }


    private void setupRecycler() {
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new PagedFeedAdapter(this.context, recyclerView, () -> {
            if (hasMore) {
                loadPosts(false);
            } else {
                adapter.finishLoading();
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
