/*
 * Shows one podcast with its title, cover art, a favorites chip, a pull-to-refresh episode list
 * and a banner ad, and plays the chosen episodes through an audio service. The podcast comes from
 * the arguments or, when there are none, from PodcastPrefs. bindPodcast then sets up the views and
 * starts loadEpisodes, which fills the adapter from PodcastApi. The player controller is created
 * in onAttach, connected in onStart and disconnected in onStop. playEpisode sends an episode's
 * list index as the media id. MediaCallback turns the media id it gets back into the highlighted
 * row of the adapter.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.podcast.Episode;
import io.github.renmezo.easynews.podcast.FavoritesStore;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.PodcastPrefs;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.adapter.EpisodeAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PodcastPlayerFragment extends Fragment {


    private RecyclerView episodeList;
    private Podcast podcast;
    private EpisodeAdapter adapter;
    private List<Episode> episodes = new ArrayList<>();
    private TextView titleView;
    private ImageView artView;
    private ImageView emptyView;
    private Chip favoritesChip;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Mirrors the chip icon set by updateFavoriteState; the chip's click handler reads it to
     * choose between favoring and unfavoring.
     */
    private boolean isFavorite;
    /**
     * Filled from FavoritesStore.getCategories and checked against the podcast URL, so it holds
     * the URLs of favored podcasts.
     */
    private Set<String> favoriteUrls;
    private AudioPlayerController playbackManager;
    private FrameLayout adContainer;
    Context context;

    /**
     * newInstance always supplies arguments, so the stored podcast from PodcastPrefs is used only
     * when the fragment is created without any. Arguments that lack "podcast_intro" give a null
     * podcast.
     */
    private void bindPodcast() {
        if (getArguments() != null)
            podcast = getArguments().getParcelable("podcast_intro");
        else podcast = PodcastPrefs.getIntro(context);

        // A random color fills the art view's background behind whatever image Picasso loads.
        artView.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));
        // With no podcast there is a placeholder title, a logo and the empty view, and the chip
        // does nothing. No adapter or refresh listener is set up in this case, so adapter stays
        // null.
        if (podcast == null) {
            titleView.setText(getString(R.string.please_select_podcast));
            favoritesChip.setOnClickListener(null);

            com.squareup.picasso.RequestCreator loader = Picasso.get().load(R.drawable.eler_logo);
            loader.fit().centerCrop().into(artView);

            emptyView.setVisibility(View.VISIBLE);

        } else {
            // The adapter must exist before loadEpisodes, because its success callback calls
            // adapter.setEpisodes.
            setupRecyclerView();
            updateFavoriteState();

            titleView.setText(podcast.getTitle());
            favoritesChip.setOnClickListener(v -> {
                // A favored podcast is unfavored at once. Favoring goes ahead only if
                // CoinUtils.canTranslate allows it; otherwise the click does nothing.
                if (isFavorite) {
                    PodcastApi.disfavor(context, NetworkUtils.getSessionId(context), podcast.getUrl(), new ReloadCallback(PodcastPlayerFragment.this));

                } else {
                    if (CoinUtils.canTranslate(context)) {
                        PodcastApi.favorite(context, NetworkUtils.getSessionId(context), podcast.getUrl(), new ValidatedReloadCallback(PodcastPlayerFragment.this));
                    }
                }
            });

            com.squareup.picasso.RequestCreator loader = Picasso.get().load(podcast.getImageUrl());
            loader.fit().centerCrop().into(artView);

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadEpisodes();
                }
            });

            loadEpisodes();

        }
    }

    /**
     * Shows the refresh spinner and fetches the podcast's episodes by its URL. On success the
     * empty view follows whether the list is empty, and the adapter gets the new list. On error
     * the empty view and a toast are shown.
     */
    private void loadEpisodes() {
        refreshLayout.setRefreshing(true);

        PodcastApi.getPodcastDetail(context, podcast.getUrl(), new PodcastApi.PodcastLoadListener() {
            @Override
            public void onPodcastLoaded(Podcast radio, List<Episode> episodeList) {
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);

                if (episodeList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                // playEpisode indexes into this list, so an index matches the adapter row built
                // from the same list.
                episodes = episodeList;
                adapter.setEpisodes(episodes);
            }

            @Override
            public void err(String err) {
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);

                emptyView.setVisibility(View.VISIBLE);
                UiUtils.showToast(err, Toast.LENGTH_SHORT);
            }
        });
    }

    public static PodcastPlayerFragment newInstance(Podcast podcast) {
        PodcastPlayerFragment fragment = new PodcastPlayerFragment();
        Bundle b = new Bundle();
        b.putParcelable("podcast_intro", podcast);
        fragment.setArguments(b);
        return fragment;
    }

    private void setupRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(episodeList.getContext());
        episodeList.setLayoutManager(layoutManager);
        episodeList.setHasFixedSize(true);

        adapter = new EpisodeAdapter(podcast, context, this);
        episodeList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner ad is requested again on every resume.
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The controller is connected only between onStart and onStop, and playEpisode does
        // nothing while it is disconnected.
        playbackManager.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        playbackManager.disconnect();

    }

    /**
     * When logged in, the favorites set is rebuilt first, and then the chip is marked if the
     * podcast's URL is in it. With no podcast the method returns after that rebuild, leaving the
     * chip unchanged. When logged out, the chip always shows as not favored.
     */
    void updateFavoriteState() {
        ELer app = ELer.getInstance();

        if (app.loggedIn) {

            String[] favoritesSortedArray = FavoritesStore.getCategories(context);
            favoriteUrls = new HashSet<>(Arrays.asList(favoritesSortedArray));

            if (podcast == null)
                return;

            if (favoriteUrls.contains(podcast.getUrl())) {
                favoritesChip.setChipIconResource(R.drawable.ic_list_added_holo_dark);
                isFavorite = true;
            } else {
                favoritesChip.setChipIconResource(R.drawable.ic_list_add_holo_dark);
                isFavorite = false;
            }
        } else {
            favoritesChip.setChipIconResource(R.drawable.ic_list_add_holo_dark);
            isFavorite = false;
        }
    }

    public AudioPlayerController getPlaybackManager() {
        return playbackManager;
    }

    /**
     * Sets the index on PlaybackManager and then plays media id String.valueOf(i); for i = 3 the
     * id is "3". When the current session already plays a different audio path, the session
     * metadata is cleared first. When there is no metadata, or the path matches this episode's
     * URL, it plays directly.
     */
    public void playEpisode(int i) {
        if (playbackManager.isConnected()) {
            MediaControllerCompat controller = playbackManager.getMediaController();
            PlaybackManager.setCurrentIndex(i);
            if (controller.getMetadata() == null || controller.getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH")
                    .equals(episodes.get(i).getAudioUrl())) {
                controller.getTransportControls().playFromMediaId(String.valueOf(i), null);
            } else {
                controller.sendCommand("COMMAND_CLEAR_SESSION_METADATA",
                        null, null);

                controller.getTransportControls().playFromMediaId(String.valueOf(i), null);

            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(this.context);
        this.context = context;
        // The controller is built here with its callback, before onStart calls connect on it.
        playbackManager = new AudioPlayerController(this.context, AudioPlayerService.class, new MediaCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podcast_player_list, container, false);

        titleView = view.findViewById(R.id.title);
        favoritesChip = view.findViewById(R.id.favorites_toggle);
        artView = view.findViewById(R.id.image);

        emptyView = view.findViewById(R.id.list_is_empty);


        episodeList = view.findViewById(R.id.radio_recyclerview);

        refreshLayout = view.findViewById(R.id.swiperefresh_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        adContainer = view.findViewById(R.id.fl_adplaceholder);

        // bindPodcast runs last because it writes to all the views found above.
        bindPodcast();

        return view;
    }

    /**
     * Keeps the last media id seen, which is a row index because playEpisode sends the index as
     * the media id.
     */
    private class MediaCallback extends MediaControllerCompat.Callback {
        private String currentEpisodeId;

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // adapter is null when no podcast was bound, and in that case there are no rows to
            // highlight.
            if (metadata == null || adapter == null) return;
            // the list only tracks playback of source type 2
            if (PlaybackManager.getPlaylistType() == 2) {
                // The id is parsed as an integer row position, matching the String.valueOf(i) sent
                // by playEpisode.
                currentEpisodeId = metadata.getDescription().getMediaId();
                if (currentEpisodeId == null) return;
                adapter.setPlayingPosition(Integer.parseInt(currentEpisodeId));
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) return;
            if (PlaybackManager.getPlaylistType() == 2) {

                // A state change re-applies the last known id, so the highlighted row follows the
                // current item after each change.
                if (currentEpisodeId == null) return;
                adapter.setPlayingPosition(Integer.parseInt(currentEpisodeId));
            }
        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }


    }
}
