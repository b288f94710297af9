/*
 * Shows the locally stored audio playlist, lets the user add audio documents through the system
 * picker and remove rows through a selection mode, and mirrors the state of a media session.
 * onAttach builds an AudioPlayerController with a MediaCallback, onStart connects it and onStop
 * disconnects it. onCreateView wires the views and loads AudioTable rows into the shared playlist
 * list that is handed to PlayerListAdapter. Media session callbacks drive the title, the play/pause
 * icon, the active row and a progress bar that a repeating runnable refreshes. Adding runs from the
 * FAB through the permission check and picker to onActivityResult and AddToPlayerCallback, while
 * deleting runs from a long press through the mode callbacks to onActionItemClicked.
 */
package io.github.renmezo.easynews.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.podcast.FavoritesStore;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.adapter.PlayerListAdapter;
import io.github.renmezo.easynews.dialog.CancelableRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with its own RecyclerView as an item touch listener and passed to
 * mainActivity.startSupportActionMode as the callback object, so onCreateActionMode,
 * onPrepareActionMode, onActionItemClicked and onDestroyActionMode below serve the selection mode
 * that call opens.
 */
public class PlaylistFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback {

    /**
     * The two request codes differ so picker results and permission replies can be told apart in
     * onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SAVE_RESULT = 2224;
    private static final int PERMISSION_CODE = 2223;
    Context context;
    private RecyclerView recyclerView;
    private MainActivity mainActivity;
    private PlayerListAdapter adapter;
    private ImageButton expandButton;
    private TextView titleView;
    private ImageButton playButton;
    private AudioPlayerController mediaController;
    /**
     * Set when new metadata arrives and cleared once a positive duration has been read on a
     * playing state, so the bar is rescaled once per track.
     */
    private boolean needsDurationUpdate = false;
    private GestureDetectorCompat gestureDetector;
    private ActionMode actionMode;
    private FrameLayout adContainer;
    private ProgressBar progressBar;
    /**
     * duration and currentPosition feed the progress ratio; duration keeps its last value while
     * the bar is hidden.
     */
    private long duration;
    private long currentPosition;
    private CancelableRunnable progressUpdater;
    private ImageView emptyView;
    /**
     * The same list instance is cleared and refilled by loadPlaylist and handed to the adapter on
     * every load.
     */
    private ArrayList<AudioItem> playlist = new ArrayList<>();
    /**
     * Created in onAttach; the first progress tick is posted on it, and stopProgressUpdates
     * removes callbacks from it.
     */
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_player, container, false);
        setHasOptionsMenu(true);


        ImageView listIsEmpty = rootView.findViewById(R.id.list_is_empty);
        this.emptyView = listIsEmpty;
        recyclerView = rootView.findViewById(R.id.player_fragment_recyclerview);

        progressBar = rootView.findViewById(R.id.audio_progress);
        expandButton = rootView.findViewById(R.id.expand_up_btn);
        titleView = rootView.findViewById(R.id.player_news_title);
        playButton = rootView.findViewById(R.id.player_play_button);
        // The recycler and its adapter are set up before loadPlaylist, because the query callback
        // writes into the adapter created in setupRecyclerView.
        setupRecyclerView();
        setupListeners();


        loadPlaylist();

        adContainer = rootView.findViewById(R.id.fl_adplaceholder);

        return rootView;
    }

    /**
     * Shows the session title and a pause or play icon only when PlaybackManager.getPlaylistType()
     * returns 1 and metadata is present; otherwise the title falls back to the please_select
     * string and the icon to play.
     */
    private void updateNowPlaying(MediaMetadataCompat data) {
        if (PlaybackManager.getPlaylistType() == 1 && data != null) {

            CharSequence title = data.getDescription().getTitle();
            titleView.setText(title);

            if (mediaController.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause);
            } else {
                playButton.setImageResource(R.drawable.ic_play);
            }
        } else {
            String title = getString(R.string.please_select);
            titleView.setText(title);
            playButton.setImageResource(R.drawable.ic_play);

        }

    }

    private void setupListeners() {
        // The full player sheet opens only under the same state check, so tapping expand with no
        // state 1 does nothing.
        expandButton.setOnClickListener(view -> {
            if (PlaybackManager.getPlaylistType() == 1) {
                AudioPlayerFragment fragment = AudioPlayerFragment.newInstance(this);
                fragment.show(((MainActivity) context).getSupportFragmentManager(), "PodcastPlayerControllerBottomSheetFragment");
            }
        });


        playButton.setOnClickListener(view -> {

            // Resuming also requires metadata on the session (getMetadata() non-null), so a tap
            // before any track was loaded is ignored.
            if (PlaybackManager.getPlaylistType() == 1 && mediaController.isConnected()) {
                if (mediaController.isPlaying()) {
                    pausePlayback();
                } else if (mediaController.getMediaController().getMetadata() != null) {
                    resumePlayback();
                }
            }
        });

        // Prime users go straight to the permission check; others are counted first, so with 9
        // rows in AudioTable the picker still opens, and with 10 or more a message asks them to
        // upgrade.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getPlaylistFab().setOnClickListener(view -> {

                if (NetworkUtils.isLoggedIn(context)) {
                    if (hasReadPermission()) {
                        openFilePicker();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE);
                    }
                } else {
                    DatabaseHelper.countRows(context, AudioTable.CONTENT_URI, count -> {
                        if (count < 10) {
                            if (hasReadPermission()) {
                                openFilePicker();
                            } else {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CODE);
                            }
                        } else {
                            String concatStr = context.getString(R.string.add_more_than_10_audios_to_player);
                            String message = context.getString(R.string.please_upgrade_to_prime_plan, concatStr);
                            UiUtils.showUpgradePlanDialog(context, message);
                        }
                    });

                }


            });
        }
    }

    private void setupRecyclerView() {

        // Touch events reach gestureDetector through onInterceptTouchEvent, which is how long
        // presses start the selection mode.
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(context, new PlayerGestureListener());
        recyclerView.setHasFixedSize(false);

        // divider between list items
        int[] attrs = new int[]{android.R.attr.listDivider};
        // The theme's list divider is inset 68 dp on the left edge only; the TypedArray is
        // recycled only after the drawable has been read from it.
        TypedArray a = context.obtainStyledAttributes(attrs);
        Drawable divider = a.getDrawable(0);
        int inset = UiUtils.dpToPx(68f);
        InsetDrawable insetDivider = new InsetDrawable(divider, inset, 0, 0, 0);
        a.recycle();
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(insetDivider);
        recyclerView.addItemDecoration(itemDecoration);

        // set up the RecyclerView
        adapter = new PlayerListAdapter(context, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads every AudioTable row on each call and rebuilds playlist from scratch; both the add and
     * delete paths call it after a change. When the cursor is empty the empty-state image is made
     * visible, and the adapter receives the list in either case.
     */
    final void loadPlaylist() {
        DatabaseHelper.queryRecords(context, AudioTable.CONTENT_URI, null, null, null, null, new DatabaseCallback<Cursor>() {

            @Override
            public void onSuccess(Cursor c) {
                // Clearing first keeps repeated reloads from duplicating rows.
                playlist.clear();
                if (c.moveToFirst()) {
                    do {
                        AudioItem item = new AudioItem(c);
                        playlist.add(item);
                    } while (c.moveToNext());
                }

                if (playlist.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    adapter.setItems(playlist);
                } else {
                    emptyView.setVisibility(View.GONE);
                    adapter.setItems(playlist);
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because a single permission is ever requested with this
        // code; a denial simply leaves the picker closed.
        if (requestCode == PERMISSION_CODE && grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        }
    }

    /**
     * Asks for any audio MIME type through ACTION_OPEN_DOCUMENT; the request is issued through
     * getActivity(), nothing happens when getActivity() is null, and onActivityResult matches the
     * reply by REQUEST_CODE_SAVE_RESULT.
     */
    private void openFilePicker() {
        // File picker
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

        intent.setType("audio/*");

        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, REQUEST_CODE_SAVE_RESULT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdLoader.showBannerAd(getContext(), adContainer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == REQUEST_CODE_SAVE_RESULT
                && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            if (resultData != null && resultData.getData() != null) {
                // The picked URI string doubles as the audio_id looked up here, so
                // AddToPlayerCallback can reject a document already in the playlist before
                // inserting anything.
                final Uri uri = resultData.getData();
                context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String selection = "audio_id=?";
                String[] selectionArgs = new String[]{uri.toString()};
                DatabaseHelper.queryRecords(context, AudioTable.CONTENT_URI, null, selection, selectionArgs, null, new AddToPlayerCallback(this, uri));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the disconnect in onStop; every transport call below first checks isConnected.
        this.mediaController.connect();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Progress updates stop before disconnecting so the runnable does not keep polling a
        // controller that is going away.
        stopProgressUpdates();

        this.mediaController.disconnect();

    }

    /**
     * Runtime permission is checked only on API 23 and above; older versions grant it at install
     * time, so true is returned directly.
     */
    private boolean hasReadPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public AudioPlayerController getMediaController() {
        return mediaController;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the FAB listener set in setupListeners so the activity's button no longer calls
        // into this fragment.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getPlaylistFab().setOnClickListener(null);
        }
    }

    /**
     * Pause and resume are dropped silently when the controller is not connected.
     */
    public void pausePlayback() {
        if (this.mediaController.isConnected()) {
            this.mediaController.getMediaController().getTransportControls().pause();
        }
    }

    public void resumePlayback() {
        if (this.mediaController.isConnected()) {
            this.mediaController.getMediaController().getTransportControls().play();
        }
    }


    /**
     * Records position in PlaybackManager, then requests the media id String.valueOf(position),
     * e.g. "3"; MediaCallback parses metadata ids with Integer.parseInt, so ids must stay decimal.
     * When the session already holds metadata for a different audio path,
     * COMMAND_CLEAR_SESSION_METADATA is sent before the request.
     */
    public void playAudio(int position, String path) {
        if (this.mediaController.isConnected()) {
            MediaControllerCompat controller = this.mediaController.getMediaController();
            PlaybackManager.setCurrentIndex(position);
            if ((controller.getMetadata() != null) && (!controller.getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH").equals(path))) {
                controller.sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
                controller.getTransportControls().playFromMediaId(String.valueOf(position), null);
            } else {
                controller.getTransportControls().playFromMediaId(String.valueOf(position), null);
            }
        }
    }

    /**
     * Only one updater exists at a time: an existing one is cancelled before a new one is built.
     * Each run reads the session position when connected (otherwise keeps the last one), scales it
     * to the 0–10000 range set in updateDuration, and reschedules itself 100 ms later on
     * progressBar.
     */
    private void startProgressUpdates() {
        if (progressUpdater != null) {
            stopProgressUpdates();
        }


        progressUpdater = new CancelableRunnable(() -> {

            if (this.mediaController.isConnected()) {
                PlaybackStateCompat state = mediaController.getMediaController().getPlaybackState();
                this.currentPosition = state.getPosition();
            }


            // Multiplying before dividing keeps precision in long arithmetic: position 30000 of
            // duration 120000 gives 10000 * 30000 / 120000 = 2500, a quarter of the bar.
            this.progressBar.setProgress((int) (10000 * this.currentPosition / this.duration));

            this.progressBar.postDelayed(progressUpdater, 100);

        });
    }

    /**
     * Cancels the runnable itself and also removes any pending post of it from handler.
     */
    private void stopProgressUpdates() {
        if (progressUpdater != null) {
            progressUpdater.cancel();
            handler.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

    }

    /**
     * Return true if you have consumed the event, false if you haven't.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // The detector only observes events; returning false lets the rows handle taps and scrolls
        // as usual.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public void tintMenuIcon(MenuItem item, int color) {
        Drawable drawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color));
        item.setIcon(drawable);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflates the player_delete menu into the mode and tints its delete icon white; returning
        // true lets the mode appear.
        mode.getMenuInflater().inflate(R.menu.player_delete, menu);
        tintMenuIcon(menu.findItem(R.id.menu_delete), R.color.white);
        return true;
    }

    //     Called each time the action mode is shown. Always called after onCreateActionMode, but
    //     may be called multiple times if the mode is invalidated. Return true if you have consumed
    //     the event, false if you haven't.
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Called to report a user click on an action button.
     *
     * @param mode The current ActionMode.
     * @param item The clicked item.
     * @return true if this callback handled the event, false if the standard MenuItem
     * invocation should continue.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


        // Every selected row is deleted by its _id, and each successful delete reloads the
        // playlist. For DOWNLOADED_RADIO items the audio file is also removed, then AudioTable is
        // queried for other rows with the same image URI; only when none remain are the image and
        // the station folder deleted. The station key is the audio id up to the first underscore,
        // so "abc_12" gives "abc".
        switch (item.getItemId()) {
            case R.id.menu_delete:
                List<AudioItem> items = adapter.getSelectedItems();
                for (int i = 0; i < items.size(); i++) {
                    // p is captured per item, so each asynchronous callback acts on its own item.
                    final AudioItem p = items.get(i);
                    String selection = "_id=?";
                    String[] selectionArgs = new String[]{p.getId()};
                    DatabaseHelper.deleteRecords(context, AudioTable.CONTENT_URI, selection, selectionArgs, new DatabaseCallback<Integer>() {
                        @Override
                        public void onSuccess(Integer integer) {
                            loadPlaylist();
                            if (p.getSource().equals("DOWNLOADED_RADIO")) {
                                UiUtils.deleteFileAsync(UiUtils.getFilePath(context, p.getPath()));

                                // Detect if image is not used, delete it.
                                String selectImgs = "image_uri=? ";
                                String[] selectImgsArgs = new String[]{p.getImagePath()};
                                DatabaseHelper.queryRecords(context, AudioTable.CONTENT_URI, null, selectImgs, selectImgsArgs, null, new DatabaseCallback<Cursor>() {
                                    @Override
                                    public void onSuccess(Cursor cursor) {
                                        if (cursor.getCount() == 0) {
                                            UiUtils.deleteFileAsync(UiUtils.getFilePath(context, p.getImagePath()));
                                            String station = FavoritesStore.getPodcastDir(p.getAudioId().split("_")[0]);
                                            String file = UiUtils.getFilePath(context, station);
                                            UiUtils.deleteDirectory(file);
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String error) {
                            UiUtils.showToast(error, Toast.LENGTH_SHORT);
                        }
                    });

                }
                // Called right after the deletes are issued, without waiting for their callbacks.
                mode.finish();
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Called when the user exits the action mode.
     *
     * @param mode The current ActionMode being destroyed.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing actionMode lets the next long press or startSelection open a fresh mode;
        // removingMode is a static flag on PlayerListAdapter, shared by all its instances.
        this.actionMode = null;
        PlayerListAdapter.removingMode = false;
        adapter.clearSelection();

    }

    /**
     * Opens the selection mode on first use and then toggles index; unlike the long-press path it
     * does not check whether audio is playing.
     */
    public void startSelection(int index) {

        if (actionMode == null) {
            actionMode = mainActivity.startSupportActionMode(this);
            PlayerListAdapter.removingMode = true;
            updateSelection(index);
        } else {

            updateSelection(index);
        }
    }

    /**
     * Toggles one row; when the count falls to 0 actionMode.finish() is called, otherwise the title
     * shows the count, e.g. 3 selected rows give "3 " followed by the selected_count string.
     */
    private void updateSelection(int index) {

        adapter.toggleSelection(index);

        if (adapter.getSelectedCount() == 0) {
            actionMode.finish();
        } else {
            final String selected = getString(R.string.selected_count);
            String title = adapter.getSelectedCount() + " " + selected;
            actionMode.setTitle(title);
        }
    }

    /**
     * Prefers the DISPLAY_NAME column for content URIs and falls back to the last path segment,
     * e.g. /music/a.mp3 yields a.mp3; the cursor is closed in finally even if reading the column
     * throws.
     */
    final String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * With a connected controller and metadata, shows the bar, reads METADATA_KEY_DURATION, fixes
     * the max at 10000 and starts a new updater whose first tick runs 50 ms later via handler;
     * otherwise hides the bar and resets it to 0.
     */
    private void updateDuration(MediaMetadataCompat data) {
        if (this.mediaController.isConnected() && data != null) {

            progressBar.setVisibility(View.VISIBLE);
            this.duration = data.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            progressBar.setMax(10000);
            startProgressUpdates();
            this.handler.postDelayed(progressUpdater, 50);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context, activity, handler and controller are all set here, before onCreateView and the
        // listeners use them.
        this.context = context;
        this.mainActivity = ((MainActivity) getActivity());
        this.handler = new Handler();
        // MediaCallback receives session changes for as long as this controller lives; connecting
        // and disconnecting happen in onStart and onStop.
        this.mediaController = new AudioPlayerController(this.context, AudioPlayerService.class, new MediaCallback());

    }

    /**
     * Turns media session events into UI updates, acting only when PlaybackManager.getPlaylistType()
     * returns 1.
     */
    private class MediaCallback extends MediaControllerCompat.Callback {

        private String lastMediaId;

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadataCompat) {
            // New metadata hides and resets the bar and marks the duration as pending, since it
            // may not be known yet; the metadata id is parsed as an integer position to highlight
            // the matching row.
            if (mediaMetadataCompat != null && PlaybackManager.getPlaylistType() == 1) {
                // Reset
                updateDuration(null);
                needsDurationUpdate = true;
                lastMediaId = mediaMetadataCompat.getDescription().getMediaId();
                if (lastMediaId != null) {
                    adapter.setActivePosition(Integer.parseInt(lastMediaId));
                }
                updateNowPlaying(mediaMetadataCompat);
            }

        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackStateCompat) {
            if (playbackStateCompat != null && PlaybackManager.getPlaylistType() == 1) {
                // The active row is reapplied from the last metadata id on every state change.
                if (lastMediaId != null) {
                    adapter.setActivePosition(Integer.parseInt(lastMediaId));
                }
                if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    // Duration is read on the first playing state with a positive duration after a
                    // metadata change, so a track whose duration arrives late still gets a scaled
                    // bar.
                    if (needsDurationUpdate && mediaController.getMediaController().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                        updateDuration(mediaController.getMediaController().getMetadata());
                        needsDurationUpdate = false;
                    }
                    playButton.setImageResource(R.drawable.ic_pause);
                } else if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    playButton.setImageResource(R.drawable.ic_play);
                } else if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    // A stopped state resets the title, the icon and the progress bar together.
                    updateNowPlaying(null);
                    updateDuration(null);
                }
            }

        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }
    }

    /**
     * Long presses start the selection mode only while nothing is playing and no mode is already
     * open; the pressed row's adapter position becomes the first selection.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {


            if (!mediaController.isPlaying()) {
                View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (actionMode != null) {
                    return;
                }
                // Start the CAB using the ActionMode.Callback implemented by this fragment
                actionMode = mainActivity.startSupportActionMode(PlaylistFragment.this);
                PlayerListAdapter.removingMode = true;

                int idx = recyclerView.getChildAdapterPosition(view);
                updateSelection(idx);

                super.onLongPress(e);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }
    }

}
