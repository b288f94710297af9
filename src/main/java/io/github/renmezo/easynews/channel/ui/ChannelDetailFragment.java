/*
 * Shows one channel: its logo, title, follower count, follow toggle, description, tags and a paged
 * list of its episodes. The channel id is written to the bundle by newInstance and read back in
 * onAttach. onCreateView binds views, sets up the list and calls loadChannel. Once the channel
 * arrives it is saved through ChannelPrefs, the header is filled, the adapter is cleared and the
 * first page is fetched. Later pages are fetched by the adapter's load-more hook while hasMore is
 * true. Follow and unfollow results go to FollowCallback and UnfollowCallback, which change the
 * shared Channel and followersView and then rebuild the button.
 */
package io.github.renmezo.easynews.channel.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.f.feed.channel.ChannelLoader;
import io.github.renmezo.easynews.f.feed.channel.FollowApi;
import io.github.renmezo.easynews.data.feed.channel.ChannelPostApi;
import io.github.renmezo.easynews.preferences.ChannelPrefs;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.adapter.PagedFeedAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class ChannelDetailFragment extends Fragment {
    public final static String TAG = ChannelDetailFragment.class.getName();
    /**
     * Package-private, like followersView, because FollowCallback and UnfollowCallback read both
     * directly.
     */
    Context context;

    private CircleImageView logoView;
    private TextView titleView;
    TextView followersView;

    private MaterialButton followButton;
    private SpinKitView followProgress;
    private TextView descriptionView;

    private LinearLayout tagsLayout;
    private ChipGroup tagsGroup;

    /**
     * Set when the channel loads; the tag listener, the follow click handlers and the callbacks
     * all work on this same object.
     */
    private Channel channel;
    private RecyclerView recyclerView;
    private PagedFeedAdapter adapter;
    /**
     * Copied from each page's hasNext; while false, the load-more hook ends loading without a
     * request.
     */
    private boolean hasMore = false;

    private String channelId;
    private SpinKitView loadingView;

    private void loadChannel() {
        ChannelLoader.fetchChannel(context, channelId, new ChannelLoader.ChannelCallback() {
            @Override
            public void onChannelLoaded(Channel resultChannel) {
                ChannelPrefs.saveDefaultChannel(context, resultChannel);
                channel = resultChannel;

                // Update tags layout
                if (channel.hasTags()) {
                    tagsLayout.setVisibility(View.VISIBLE);
                    populateTags();
                } else {
                    tagsLayout.setVisibility(View.GONE);
                }

                // set main logo
                RequestCreator creator = Picasso.get().load(resultChannel.getLogoUrl());
                creator.placeholder(R.drawable.placeholder);
                creator.fit();
                creator.centerCrop();

                creator.into(logoView);

                titleView.setText(resultChannel.getTitle());

                String followersNum = context.getString(R.string.channel_followers_num, resultChannel.getFollowersNum());
                followersView.setText(followersNum);

                updateFollowButton(resultChannel);

                // An empty description hides the view. Otherwise the formatted string is rendered
                // as HTML, so markup in the description shows as styling.
                if (!channel.getDescription().isEmpty()) {
                    descriptionView.setVisibility(View.VISIBLE);
                    String description = context.getString(R.string.pod_description, channel.getDescription());
                    descriptionView.setText(Html.fromHtml(description));
                } else {
                    descriptionView.setVisibility(View.GONE);
                }

                // Clearing first makes loadEpisodes see an empty list, so the request starts from
                // the beginning instead of appending after rows from an earlier load.
                adapter.clear();
                loadEpisodes();
            }
        });
    }

    private void loadEpisodes() {

        // These defaults mean no cursor. With 20 items loaded, the next request continues after
        // item 20's doc id and sort key.
        String lastDoc = "";
        long lastKey = 0;

        // continue after the last loaded item
        if (adapter.getFeeds().size() > 0) {
            FeedItem lastItem = adapter.getFeeds().get(adapter.getFeeds().size() - 1);
            lastDoc = lastItem.getId();
            lastKey = lastItem.getPubTime();
        }

        ChannelPostApi.fetchEpisodes(context, channelId, "", lastDoc, lastKey, new ChannelPostApi.EpisodesCallback() {
                    @Override
                    public void onResults(boolean hasNext, ArrayList<FeedItem> feedItems) {
                        // Hidden on every page, although only the first load ever shows it.
                        loadingView.setVisibility(View.GONE);
                        hasMore = hasNext;
                        adapter.addPage(feedItems, hasNext, channelId, true);
                        adapter.finishLoading();
                    }
                }
        );

    }

    public static ChannelDetailFragment newInstance(String channelId) {
        ChannelDetailFragment fragment = new ChannelDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", channelId);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the stored following ids on every call and sets the label and click action from them.
     * It also shows the button and hides the spinner, which undoes the progress state a click
     * sets. A new click listener replaces the old one each time.
     */
    final void updateFollowButton(Channel resultChannel) {
        String[] followingIds = ChannelPrefs.getSavedChannels(context);
        followButton.setVisibility(View.VISIBLE);
        followProgress.setVisibility(View.INVISIBLE);

        if (Arrays.asList(followingIds).contains(resultChannel.getId())) {
            followButton.setText(getString(R.string.unfollow));

            followButton.setOnClickListener(view -> {
                followButton.setVisibility(View.INVISIBLE);
                followProgress.setVisibility(View.VISIBLE);
                // The button stays hidden until the callback calls updateFollowButton again, which
                // blocks repeat taps while the request runs.
                FollowApi.unfollow(context, channel.getId(), new UnfollowCallback(this, resultChannel));
            });
        } else {
            followButton.setText(getString(R.string.follow));

            followButton.setOnClickListener(view -> {
                followButton.setVisibility(View.INVISIBLE);
                followProgress.setVisibility(View.VISIBLE);
                FollowApi.follow(context, channel.getId(), new FollowCallback(this, resultChannel));
            });
        }
    }

    private void setupEpisodeList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new PagedFeedAdapter(context, recyclerView, () -> {
            // When no pages remain, finishLoading still ends the adapter's loading state without a
            // request.
            if (hasMore) loadEpisodes();
            else adapter.finishLoading();
        });
        recyclerView.setAdapter(adapter);
    }

    private void populateTags() {
        // Old chips are removed first, so a reload does not duplicate tags.
        tagsGroup.removeAllViews();
        for (int i = 0; i < channel.getTags().length; i++) {
            Chip c = new Chip(context);
            c.setChipDrawable(ChipDrawable.createFromResource(context, R.xml.default_chip));
            c.setChipBackgroundColor(context.getResources().getColorStateList(UiUtils.randomKeepColor()));
            c.setText(channel.getTags()[i]);
            // Each chip is inserted at position i, so a chip's child index equals its tag index,
            // which the listener below relies on.
            tagsGroup.addView(c, i);
        }

        tagsGroup.setOnCheckedChangeListener((group, checkedId) -> {
            Chip chip = (Chip) group.findViewById(checkedId);
            // A checkedId of -1, or an id with no chip, means nothing is checked, and no sheet
            // opens.
            if (chip != null && checkedId != -1) {
                int chipIndex = group.indexOfChild(chip);
                String tag = channel.getTags()[chipIndex];
                // The cast requires the host context to be an AppCompatActivity; any other host
                // fails here with a ClassCastException.
                ChannelTagSheet.newInstance(channelId, tag).show(((AppCompatActivity) context).getSupportFragmentManager(),
                        "io.github.renmezo.easynews.ui.fragment.channel.ChannelTagBottomSheetFragment");
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The channel_id key matches the one newInstance writes.
        channelId = getArguments().getString("channel_id");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_detail, container, false);

        logoView = (CircleImageView) v.findViewById(R.id.channel_logo);
        // The placeholder fills the logo until loadChannel loads the real image.
        RequestCreator creator = Picasso.get().load(R.drawable.placeholder);
        creator.fit();
        creator.centerCrop();
        creator.into(logoView);

        titleView = (TextView) v.findViewById(R.id.title);
        followersView = (TextView) v.findViewById(R.id.followers_num);
        followButton = (MaterialButton) v.findViewById(R.id.follow);
        followProgress = (SpinKitView) v.findViewById(R.id.processing);
        descriptionView = (TextView) v.findViewById(R.id.description);

        tagsLayout = (LinearLayout) v.findViewById(R.id.tags);
        tagsGroup = (ChipGroup) v.findViewById(R.id.tags_group);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        setupEpisodeList();

        loadingView = (SpinKitView) v.findViewById(R.id.loading);

        // Called last because its callback writes to every view and the adapter set up above.
        loadChannel();
        return v;
    }

}
