/*
 * The user's favourite podcasts (FavoritesFragment's grid), given as links: each cell loads its
 * podcast through PodcastApi.getPodcast and shows its cover and title; a tap opens the podcast's
 * introduction sheet, as the catalogue does.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.podcast.ui.PodcastFragment;
import io.github.renmezo.easynews.podcast.ui.PodcastIntroFragment;
import io.github.renmezo.easynews.preferences.PodcastPrefs;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Each cell holds only a link until its podcast loads. Every bind starts a new
 * PodcastApi.getPodcast call, and the cell fills in when that result arrives.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.PodcastViewHolder> {
    private final Context context;
    private final PodcastFragment callback;
    /**
     * Replaced with a copy in setItems, so the caller may keep changing its own list.
     */
    private List<String> links = new ArrayList<>();

    public PodcastListAdapter(Context context, PodcastFragment callback) {
        this.context = context;
        this.callback = callback;
    }

    class PodcastViewHolder extends RecyclerView.ViewHolder {
        final ImageView coverImage;
        final TextView titleView;

        PodcastViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.title);
        }
    }

    public void setItems(List<String> links) {
        this.links = new ArrayList<>(links);
        notifyDataSetChanged();
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_podcast_favorite, parent, false);
        return new PodcastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PodcastViewHolder holder, int position) {
        final String link = links.get(position);
        // Clears the title and click handler and paints a random background first. A recycled cell
        // then shows neither the previous podcast's title nor opens it while the new load runs.
        holder.titleView.setText("");
        holder.itemView.setOnClickListener(null);
        holder.coverImage.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));

        PodcastApi.getPodcast(context, link, new PodcastApi.PodcastCallback() {
            @Override
            public void onPodcast(Podcast podcast) {
                // Drops a result that arrives after the holder was rebound to another position or
                // taken out of the list (no adapter position).
                if (holder.getAdapterPosition() != position) {
                    return;
                }
                holder.titleView.setText(podcast.getTitle());
                // With an empty image URL, any pending Picasso load into this view is cancelled.
                // An earlier request can then not fill the recycled cell, and the drawable is
                // cleared.
                if (!podcast.getImageUrl().isEmpty()) {
                    RequestCreator request = Picasso.get().load(podcast.getImageUrl());
                    request.fit();
                    request.centerCrop();
                    request.into(holder.coverImage);
                } else {
                    Picasso.get().cancelRequest(holder.coverImage);
                    holder.coverImage.setImageDrawable(null);
                }
                holder.itemView.setOnClickListener(v -> {
                    // The podcast is stored through PodcastPrefs before the intro sheet is shown.
                    PodcastPrefs.setIntro(context, podcast);
                    // When the sheet's callback runs, the fragment's favourites, dashboard and
                    // player are refreshed.
                    PodcastIntroFragment.newInstance(podcast, true, callback, () -> {
                        callback.refreshFavorites();
                        callback.refreshDashboard();
                        callback.refreshPlayer();
                    }).show(((MainActivity) context).getSupportFragmentManager(),
                            "io.github.renmezo.easynews.ui.fragment.podcast.PodcastIntroBottomSheetFragment");
                });
            }

            @Override
            public void err(String message) {
                // On failure only a toast appears. The cell keeps its placeholder and has no click
                // handler.
                UiUtils.showToast(message, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public int getItemCount() {
        return links.size();
    }
}
