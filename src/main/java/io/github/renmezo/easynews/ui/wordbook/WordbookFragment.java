/*
 * Lists the saved words page by page and can speak a word through the shared audio player service.
 * loadWords fetches a page from WordBook and either replaces the list on refresh or appends to it,
 * with hasMore and the last entry's id and timestamp deciding where the next page starts; the
 * adapter asks for more pages through the callback built in setupRecyclerView. The audio
 * controller is created in onAttach, connected in onStart and disconnected in onStop. speak only
 * acts while the controller is connected and puts a single text item into playlist type 6,
 * which stopPlaybackIfNeeded and onDestroy act on when it is present.
 */
package io.github.renmezo.easynews.ui.wordbook;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.WordbookAdapter;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.word.Word;
import io.github.renmezo.easynews.util.words.WordBook;
import io.github.renmezo.easynews.services.AudioPlayerService;

import java.util.ArrayList;

public class WordbookFragment extends Fragment {

    private Context context;
    private RecyclerView recyclerView;
    private WordbookAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ImageView emptyView;
    private FrameLayout adContainer;

    private AudioPlayerController audioController;
    /**
     * Holds every page loaded so far; each new page is appended and the whole list is handed to
     * the adapter again.
     */
    private ArrayList<Word> entries = new ArrayList<>();

    /**
     * Cleared by loadWords before it asks for the next page, so a second request from the adapter
     * while that page is pending calls resetLoading instead of fetching the same page twice.
     */
    private boolean hasMore = false;

    private void loadWords(final boolean refresh) {
        adapter.setLoading();
        if (refresh) {
            refreshLayout.setRefreshing(true);
        }
        String cursor = "";
        long id = 0;
        // Only a follow-up page uses a cursor. On refresh, with no entries, or after a load
        // reported no more, the default cursor and id are sent unchanged; otherwise, after a page
        // ending in a word with id X and timestamp T, the call passes X as the cursor and T as the
        // id.
        if (!refresh && entries.size() > 0 && hasMore) {
            Word word = entries.get(entries.size() - 1);
            cursor = word.getId();
            id = word.getTimestamp();
            hasMore = false;
        }
        WordBook.loadWords(context, cursor, id, new WordBook.LoadWordsCallback() {
            @Override
            public void onError() {
                if (refresh) refreshLayout.setRefreshing(false);
                if (!refresh) hasMore = true;
                adapter.resetLoading();
            }

            @Override
            public void onSuccess(boolean hasMore, ArrayList<Word> entries) {
                if (refresh) refreshLayout.setRefreshing(false);
                // The callback's hasMore and entries parameters shadow the fragment's fields,
                // hence the qualified WordbookFragment.this references.
                WordbookFragment.this.hasMore = hasMore;
                // Clearing waits until the new page has arrived, so a failed refresh keeps the old
                // list on screen.
                if (refresh) WordbookFragment.this.entries.clear();
                // The empty view shows only when no word is held at all; an empty follow-up page
                // leaves the list as it is.
                if (entries.size() == 0 && WordbookFragment.this.entries.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    adapter.setWords(WordbookFragment.this.entries);
                    adapter.resetLoading();
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    WordbookFragment.this.entries.addAll(entries);
                    adapter.setWords(WordbookFragment.this.entries);
                    adapter.resetLoading();
                }
            }
        });
    }

    private void setupRecyclerView() {
        LinearLayoutManager layout = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layout);
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        // The adapter calls this when it wants the next page; when no more words exist, it only
        // ends the loading state.
        adapter = new WordbookAdapter(context, recyclerView, this, () -> {
            if (hasMore) {
                loadWords(false);
            } else {
                adapter.resetLoading();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Checks isConnected first, so the media controller is only used on a connected controller and
     * only for the playlist type speak sets.
     */
    private void stopPlaybackIfNeeded() {
        // playlist type 6 is the one set by speak()
        if (audioController.isConnected() &&
                PlaybackManager.getPlaylistType() == 6) {
            audioController.getMediaController()
                    .getTransportControls()
                    .stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public void onStart() {
        super.onStart();
        audioController.connect();
    }


    @Override
    public void onStop() {
        super.onStop();
        stopPlaybackIfNeeded();
        audioController.disconnect();
    }

    /**
     * Does nothing while the controller is not connected, for example before onStart has connected
     * it. The word fills both the first and the last field of the single AudioItem.
     */
    public void speak(String word) {
        if (audioController.isConnected()) {
            ArrayList<AudioItem> items = new ArrayList<>();
            AudioItem item = new AudioItem(word, "TEXT_2_SPEECH", "", "", word);
            items.add(item);
            // When a type-6 playlist is already present, COMMAND_CLEAR_SESSION_METADATA is sent
            // before setPlaylist replaces it.
            if (PlaybackManager.getPlaylistType() == 6) {
                audioController.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
            }
            PlaybackManager.setPlaylist(context, items, 6);
            audioController.getMediaController()
                    .getTransportControls()
                    .playFromMediaId("0", null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Created here with the attached context, so the connect in onStart and the checks in speak
        // and stopPlaybackIfNeeded always have a controller.
        audioController = new AudioPlayerController(this.context, AudioPlayerService.class, new WordbookMediaCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wordbook, container, false);
        recyclerView = root.findViewById(R.id.recyclerview);

        refreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Setting hasMore to false first keeps the adapter's load-more callback from starting a
        // page request during the refresh.
        refreshLayout.setOnRefreshListener(() -> {
            hasMore = false;
            loadWords(true);
        });

        emptyView = root.findViewById(R.id.list_is_empty);
        adContainer = root.findViewById(R.id.fl_adplaceholder);
        final ImageButton newFab = root.findViewById(R.id.floating_action_btn);
        UiUtils.playEntranceAnimation(newFab);
        newFab.setOnClickListener(v -> {
            // The cast requires the fragment to be attached to an AppCompatActivity.
            FragmentManager manager = ((AppCompatActivity) WordbookFragment.this.context).getSupportFragmentManager();
            // After a word is added, the list is reloaded from the start through a refresh.
            NewWordDialog.newInstance(() -> loadWords(true)).show(manager, "new_word_dialog");
        });
        // setupRecyclerView must run before loadWords, which uses the adapter it creates.
        setupRecyclerView();
        loadWords(true);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The playlist is cleared only if it is the type that speak sets.
        if (PlaybackManager.getPlaylistType() == 6) {
            PlaybackManager.clearPlaylist();
        }
    }

    /**
     * Its onSessionDestroyed calls onPlaybackStateChanged with null, and both onMetadataChanged
     * and onPlaybackStateChanged have empty bodies, so none of these callbacks
     * change the fragment.
     */
    private class WordbookMediaCallback extends MediaControllerCompat.Callback {
        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadataCompat) {

        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackStateCompat) {

        }
    }
}
