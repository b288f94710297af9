/*
 * The episodes of one podcast (PodcastPlayerFragment): title, published date and duration, and a
 * mark on the one playing. A tap loads the episodes as the podcast playlist (type 2, streamed, the
 * podcast's cover as artwork) when another list is loaded, plays the tapped one through the
 * fragment and opens the player sheet (captions in the podcast's language); the ⋮ button opens the
 * episode's actions (download into the playlist, copy the link).
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.audio.AudioPathResolver;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.podcast.Episode;
import io.github.renmezo.easynews.podcast.FavoritesStore;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.podcast.ui.PodcastActionsSheet;
import io.github.renmezo.easynews.podcast.ui.PodcastPlayerFragment;
import io.github.renmezo.easynews.podcast.ui.PodcastPlayerSheet;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Rows are the episodes of the one podcast passed in. A row tap builds the playlist from the whole
 * list, so playlist index i is row i. That is why the fragment can play the episode by its
 * position.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {
    private final Podcast podcast;
    private final Context context;
    private final PodcastPlayerFragment fragment;
    private List<Episode> episodes = new ArrayList<>();
    /**
     * -1 means no row is marked. Each bind compares its position against this value.
     */
    private int playingPosition = -1;

    public EpisodeAdapter(Podcast podcast, Context context, PodcastPlayerFragment fragment) {
        this.podcast = podcast;
        this.context = context;
        this.fragment = fragment;
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder {
        final ImageView playingView;
        final TextView titleView;
        final TextView infoView;
        final ImageButton moreButton;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            playingView = itemView.findViewById(R.id.playing);
            titleView = itemView.findViewById(R.id.title);
            infoView = itemView.findViewById(R.id.info);
            moreButton = itemView.findViewById(R.id.more);
        }
    }

    /**
     * Takes the list object itself rather than a copy, and redraws every row.
     */
    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
        notifyDataSetChanged();
    }

    /**
     * Redraws every row so the old mark is cleared as well as the new one set.
     */
    public void setPlayingPosition(int position) {
        playingPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Builds one AudioItem per episode, in list order. The id is the podcast id, "_" and the file
     * name guessed from the audio URL. The source is "RADIO", the image is the podcast cover, and
     * the path is the remote audio URL.
     */
    private ArrayList<AudioItem> toAudioItems() {
        ArrayList<AudioItem> items = new ArrayList<>();
        for (Episode episode : episodes) {
            items.add(new AudioItem(AudioPathResolver.getAudioId(podcast, episode), "RADIO",
                    episode.getTitle(), podcast.getImageUrl(), episode.getAudioUrl()));
        }
        return items;
    }

    private void play(int position) {
        ArrayList<AudioItem> items = toAudioItems();
        // Replaces the playlist only when another type is loaded or the manager reports that these
        // items differ. Tapping another episode of the podcast already loaded keeps the current
        // playlist.
        if (PlaybackManager.getPlaylistType() != 2 || PlaybackManager.needsReload(items)) {
            PlaybackManager.setPlaylist(context, items, 2);
            // The cover is loaded once and reused for every index. For example, three episodes
            // give the keys "0", "1" and "2", all mapped to the same bitmap.
            PlaybackManager.loadArtwork(context, podcast.getImageUrl(), bitmap -> {
                TreeMap<String, Bitmap> artworks = new TreeMap<>();
                for (int i = 0; i < items.size(); i++) {
                    artworks.put(String.valueOf(i), bitmap);
                }
                // The bitmap arrives later. If another playlist type was loaded meanwhile, these
                // artworks are dropped.
                if (PlaybackManager.getPlaylistType() == 2) {
                    PlaybackManager.setArtworks(artworks);
                }
            });
        }
        // Runs whether or not the playlist was reloaded. The fragment plays by position in the
        // list built above.
        fragment.playEpisode(position);
        // The cast requires the adapter's context to be a MainActivity.
        PodcastPlayerSheet.newInstance(podcast.getLanguage())
                .show(((MainActivity) context).getSupportFragmentManager(), "PodcastPlayerControllerBottomSheetFragment");
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_podcast_episode, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        Episode episode = episodes.get(position);
        holder.titleView.setText(episode.getTitle());
        // The info line is the published text, then " · " and the duration when the duration is
        // not empty.
        String info = episode.getPublished();
        if (!episode.getDuration().isEmpty()) {
            info += " · " + episode.getDuration();
        }
        holder.infoView.setText(info);
        // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not a
        // row is marked.
        holder.playingView.setVisibility(position == playingPosition ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(v -> play(position));
        holder.moreButton.setOnClickListener(v -> {
            PodcastActionsSheet sheet = PodcastActionsSheet.newInstance(episode.getAudioUrl());
            // The sheet's action downloads this episode of this podcast when FavoritesStore allows
            // it.
            sheet.setListener(() -> FavoritesStore.downloadIfAllowed(context, podcast, episode));
            sheet.show(((MainActivity) context).getSupportFragmentManager(), "PodcastActionsSheet");
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }
}
