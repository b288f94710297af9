/*
 * Drives an audio player screen: downloaded news audio items are loaded through a loader into a
 * RecyclerView, and a player bar offers play/pause, next, a seek bar and a settings button.
 * Playback itself is delegated to the hosting activity through AudioPlayerListener. This fragment
 * tracks the current and previous items, highlights the playing row and polls the playback
 * position every 100 ms with AudioRunnable. Three local broadcasts keep the screen in sync with
 * the player: recoverUI rebuilds state once the bound and adapter-set signals allow it, and update
 * broadcasts move the highlight. While nothing is playing, tapping a row image or long pressing a
 * row enters an action mode for deleting items, and the static PlayerAdapter.inActionMode flag
 * blocks playback meanwhile.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.NewsDownloadedItem;
import io.github.renmezo.easynews.core.model.PlayerListItem;
import io.github.renmezo.easynews.database.contracts.NewsAudioContract;
import io.github.renmezo.easynews.database.contracts.TypedCursor;
import io.github.renmezo.easynews.database.managers.NewsManager;
import io.github.renmezo.easynews.ui.adapter.PlayerAdapter;
import io.github.renmezo.easynews.ui.decoration.PlayerListItemDecoration;
import io.github.renmezo.easynews.utils.AudioController;
import io.github.renmezo.easynews.utils.LoaderManagerUtils;
import io.github.renmezo.easynews.utils.NHKUtils;
import io.github.renmezo.easynews.utils.interfaces.AudioPlayerListener;
import io.github.renmezo.easynews.utils.interfaces.EntityCreator;
import io.github.renmezo.easynews.utils.interfaces.PlayerListImageClickListener;
import io.github.renmezo.easynews.utils.interfaces.PlayerListTitleClickListener;
import io.github.renmezo.easynews.utils.interfaces.QueryListener;

import java.io.File;
import java.util.List;

/**
 * The player fragment include play button and recyclerView shows play list of audios.
 * you can tap title to play, tap item image or long press item to enter remove item model(actionMode)
 */
public class PlayerFragment extends Fragment
        implements ActionMode.Callback,
        RecyclerView.OnItemTouchListener,
        PlayerSettingDialog.PlayerSettingListener,
        PlayerListImageClickListener,
        PlayerListTitleClickListener {

    /**
     * Static, so at most one polling runnable exists across fragment instances;
     * setNewAudioRunnable stops the old one before replacing it.
     */
    static AudioRunnable audioRunnable;
    /**
     * Public and static, so the value outlives this fragment instance; it gates play/pause
     * toggling, deletion and long-press selection.
     */
    public static boolean isPlaying = false;
    //views
    ImageView itemImage;
    SeekBar seekBar;
    ImageButton nextButton;
    ImageButton playButton;
    ImageButton settingButton;
    TextView newsTitleText;
    TextView currentTimeText;
    TextView durationText;
    TextView playerItemTextImage;
    //store status
    PlayerListItem currentItem;//store the current playing news item
    PlayerListItem previousItem;
    /**
     * Adapter position of the current item, also the cursor row used by the next button and by
     * auto-play in onEndPlay.
     */
    int currentItemPosition;//store the current playing news item position
    // others
    AudioPlayerListener audioPlayerListener;//to activity
    Cursor cursor;
    int currentTime;
    int duration;
    Handler handler;
    SharedPreferences preferences;
    Context context;
    GestureDetectorCompat gestureDetector;
    /**
     * Set once a title is tapped or recoverUI finds an existing player; until then the play and
     * next buttons only show a toast.
     */
    boolean itemChosen = false;
    /**
     * Together with playerAdapterSet, records which of the two start-up broadcasts has arrived, so
     * recoverUI runs no matter which comes first.
     */
    boolean serviceBound = false;
    boolean playerAdapterSet = false;
    //setting variables
    String playModel;
    boolean autoPlay;
    String speed;
    AppCompatActivity activity;
    RecyclerView recyclerView;
    NewsManager newsManager;
    PlayerAdapter adapter;
    ActionMode actionMode;
    private BroadcastReceiver updatePlayerUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries both items; the previous row is restored to its normal look
            // before the new current row is highlighted and the player bar is refreshed.
            previousItem = intent.getParcelableExtra("previousItem");
            currentItem = intent.getParcelableExtra("currentItem");
            // currentItemPosition is kept in step so a later next button press advances from the
            // item the player moved to.
            currentItemPosition = currentItem.position;
            recoverItemUI(previousItem);
            setCurrentItemUI(currentItem);
            setPlayerUI(currentItem);
        }
    };
    private BroadcastReceiver serviceHasBoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            serviceBound = true;
            // recoverUI needs both the bound service and the list rows, so it runs here only if
            // the adapter signal came earlier.
            if (playerAdapterSet)
                recoverUI();
        }
    };
    private BroadcastReceiver setPlayerAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playerAdapterSet = true;
            // Runs recoverUI when the service signal came earlier, or when a player already exists
            // even though no bound signal was received.
            if (serviceBound)
                recoverUI();
            else if (!audioPlayerListener.isPlayerNull())
                recoverUI();
        }
    };

    private void armView() {
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports changes back through the PlayerSettingListener methods
                // setAutoPlay, setPlayModel and setSpeed.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                PlayerSettingDialog playerSettingDialog = PlayerSettingDialog.newInstance(PlayerFragment.this);
                playerSettingDialog.show(fm, "player_setting_dialog");
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemChosen) {
                    if (isPlaying) {
                        pause();
                    } else {
                        startPlay();
                    }
                } else {
                    Toast.makeText(getActivity(), "please choose item", Toast.LENGTH_SHORT).show();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemChosen) {
                    // The string "null" is the stored play model meaning no repeat model; any
                    // other value lets the listener pick the next item.
                    if (!playModel.equals("null")) {
                        audioPlayerListener.chooseNextBaseOnPlayModel();
                    } else {
                        // Without a play model the next item is the next cursor row; for example
                        // with 5 rows and position 4 the cursor is last and only a toast appears,
                        // while position 2 advances to 3.
                        if (cursor.moveToPosition(currentItemPosition) && cursor.isLast()) {
                            Toast.makeText(getActivity(), "already last one", Toast.LENGTH_SHORT).show();
                        } else {
                            currentItemPosition++;
                            preparePlay(currentItemPosition);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "please choose item", Toast.LENGTH_SHORT).show();
                }
            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player, and only while playing; progress changes made
                // by AudioRunnable have fromUser false and are ignored.
                if (fromUser && isPlaying)
                    audioPlayerListener.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    //show the news image, or the first letter of the title when there is no image
    private void chooseNewsItemImage(String imageLocation, PlayerAdapter.PlayerItemViewHolder viewHolder, String title) {
        if (!imageLocation.isEmpty()) {
            Picasso.with(context)
                    .load(new File(imageLocation))
                    .into(viewHolder.news_image);
        } else {
            // Expects a non-empty title, since substring(0, 1) throws on an empty string.
            String titleFirstLetter = title.substring(0, 1);
            viewHolder.news_text_image.setVisibility(View.VISIBLE);
            viewHolder.news_image.setVisibility(View.INVISIBLE);
            viewHolder.news_text_image.setText(titleFirstLetter);
        }
    }

    /**
     * Same image-or-letter choice as chooseNewsItemImage, but for the large image in the player
     * bar, and it sets both views' visibility in each branch.
     */
    private void choosePlayerImage(PlayerListItem item) {
        String title = item.newsDownloadedItem.title;
        String imageLocation = item.newsDownloadedItem.imageLocation;
        if (!imageLocation.isEmpty()) {
            playerItemTextImage.setVisibility(View.INVISIBLE);
            itemImage.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(new File(imageLocation))
                    .into(itemImage);
        } else {
            String titleFirstLetter = title.substring(0, 1);
            playerItemTextImage.setVisibility(View.VISIBLE);
            itemImage.setVisibility(View.INVISIBLE);
            playerItemTextImage.setText(titleFirstLetter);
        }

    }

    //fetch setting from sharedPreference
    private void fetchSettings() {
        // Defaults when a key is missing: auto-play off, play model "null" and speed "Normal".
        autoPlay = preferences.getBoolean("isCheck", false);
        playModel = preferences.getString("repeatModel", "null");
        speed = preferences.getString("speed", "Normal");
    }

    /**
     * Runs once, when the "initialized" key is absent, writing default values and marking the
     * preferences as initialized.
     */
    private void initSettingSharedPref() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("initialized", true);
        editor.putBoolean("isCheck", false);
        editor.putString("repeat", "null");
        editor.putString("speed", "Normal");
        editor.apply();
    }

    private void killAudioRunnable() {
        if (audioRunnable != null) {
            // The runnable reposts itself through seekBar.postDelayed, which removeCallbacks on
            // this handler does not reach, so the killMe flag is what ends the polling loop.
            audioRunnable.killRunnable();
            handler.removeCallbacks(audioRunnable);
        }
    }

    /**
     * Clears the row highlight as well as stopping the position polling, so a paused item looks
     * like any other row until play resumes.
     */
    private void pause() {
        isPlaying = false;
        audioPlayerListener.pause();
        recoverItemUI(currentItem);
        killAudioRunnable();
        playButton.setImageResource(R.drawable.ic_play_circle_outline);
    }

    private void preparePlay(int itemPosition) {
        // Does nothing if the position is outside the cursor, for example when the next button
        // passes the last row.
        if (cursor.moveToPosition(itemPosition)) {
            isPlaying = true;
            NewsDownloadedItem newsDownloadedItem =
                    new NewsDownloadedItem(cursor, 2);
            // On the first play there is no earlier item, so previous and current are both built
            // from the chosen row and there is no old row to restore.
            if (previousItem == null) {
                previousItem = new PlayerListItem(newsDownloadedItem, itemPosition);
                currentItem = new PlayerListItem(newsDownloadedItem, itemPosition);
                setCurrentItemUI(currentItem);
            } else {
                previousItem = currentItem;
                currentItem = new PlayerListItem(newsDownloadedItem, itemPosition);
                recoverItemUI(previousItem);
                setCurrentItemUI(currentItem);
            }
            // The listener receives the items before the player is created so it can later report
            // them back to recoverUI and in update broadcasts.
            audioPlayerListener.setCurrentAndPreviousPlayerListItem(previousItem, currentItem);
            setPlayerUI(currentItem);
            audioPlayerListener.initAudioPlayer(1);
            // Settings are pushed after prepare so the new player gets the current auto-play, play
            // model and speed values.
            audioPlayerListener.prepare(newsDownloadedItem.audioLocation);
            audioPlayerListener.setAutoPlay(autoPlay);
            audioPlayerListener.setPlayModel(playModel);
            audioPlayerListener.setSpeed(speed);
        }
    }

    private void recoverItemUI(PlayerListItem item) {
        String title = item.newsDownloadedItem.title;
        String imageLocation = item.newsDownloadedItem.imageLocation;
        PlayerAdapter.PlayerItemViewHolder viewHolder =
                (PlayerAdapter.PlayerItemViewHolder) recyclerView.findViewHolderForAdapterPosition(item.position);
        // findViewHolderForAdapterPosition returns null when the row is not laid out, for example
        // scrolled off screen, so only visible rows are repainted.
        if (viewHolder == null)
            return;
        chooseNewsItemImage(imageLocation, viewHolder, title);
        viewHolder.news_item_viewGroup.setBackgroundColor(
                ContextCompat.getColor(getActivity(), R.color.white));
    }

    /**
     * Used when coming back to a player that already exists: starts a fresh runnable, fills the
     * seek bar maximum and both time labels, then begins polling after 50 ms.
     */
    private void restorePlayProgress() {
        setNewAudioRunnable();
        currentTime = audioPlayerListener.getCurrentPosition();
        duration = audioPlayerListener.getDuration();
        seekBar.setMax(duration);
        currentTimeText.setText(String.format("%s : %s",
                AudioController.calculateMinutes(currentTime),
                AudioController.calculateSeconds(currentTime)));
        durationText.setText(String.format("%s : %s",
                AudioController.calculateMinutes(duration),
                AudioController.calculateSeconds(duration)));
        handler.postDelayed(audioRunnable, 50);
    }

    private void setCurrentItemUI(PlayerListItem item) {
        String imageLocation = item.newsDownloadedItem.imageLocation;
        int position = item.position;
        PlayerAdapter.PlayerItemViewHolder viewHolder =
                (PlayerAdapter.PlayerItemViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (viewHolder == null)
            return;
        // Rows without an image show a text letter; it is hidden here so the playing icon set into
        // news_image is visible.
        if (imageLocation.isEmpty()) {
            viewHolder.news_text_image.setVisibility(View.INVISIBLE);
            viewHolder.news_image.setVisibility(View.VISIBLE);
        }
        viewHolder.news_image.setImageResource(R.drawable.ic_playing);
        // The highlight uses the theme's light primary color, which recoverItemUI replaces with
        // white.
        int colorCode = NHKUtils.getCurrentThemeColor(context, "lightprimarycolor");
        viewHolder.news_item_viewGroup.setBackgroundColor(colorCode);
    }

    private void setLocalBroadcastReceiver() {
        IntentFilter filter;
        // Registered in onActivityCreated and unregistered in onDestroy; the action strings must
        // match those broadcast by the activity or service.
        filter = new IntentFilter("ACTION_SERVICE_HAS_BOUND");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(serviceHasBoundReceiver, filter);
        IntentFilter filter2 = new IntentFilter("ACTION_HAS_SET_PLAYER_ADAPTER");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(setPlayerAdapterReceiver, filter2);
        IntentFilter filter3 = new IntentFilter("ACTION_UPDATE_PLAYER_UI");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(updatePlayerUIReceiver, filter3);
    }

    private void setNewAudioRunnable() {
        if (audioRunnable != null) {
            killAudioRunnable();
        }
        audioRunnable = new AudioRunnable();
    }

    private void setPlayerRecyclerView() {
        PlayerListItemDecoration listItemDecoration =
                new PlayerListItemDecoration(context, 1);
        recyclerView.addItemDecoration(listItemDecoration);
        // The fragment is the touch listener only to feed events to gestureDetector, which handles
        // long presses on rows.
        recyclerView.addOnItemTouchListener(this);
        gestureDetector = new GestureDetectorCompat(context, new RecyclerViewDemoOnGestureListener());
        // The fragment is passed twice, as the image click listener and as the title click
        // listener.
        adapter = new PlayerAdapter(context, this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    private void setPlayerUI(PlayerListItem playerListItem) {
        choosePlayerImage(playerListItem);
        newsTitleText.setText(playerListItem.newsDownloadedItem.title);
        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_pause_circle_outline);
        } else {
            playButton.setImageResource(R.drawable.ic_play_circle_outline);
        }
    }

    public static void tintMenuIcon(Context context, MenuItem item, int color) {
        // Wrapping lets DrawableCompat apply the tint on all API levels before the wrapped
        // drawable is set back on the item.
        Drawable drawable = DrawableCompat.wrap(item.getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color));
        item.setIcon(drawable);
    }

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        // The action mode title shows the selected count, formatted through the selected_count
        // string resource.
        String title = getString(R.string.selected_count, adapter.getSelectedItemCount() + "");
        actionMode.setTitle(title);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                List<NewsDownloadedItem> selectedNews = adapter.getSelectedItems();
                // Each selected item is deleted from the audio table by its news_id, one delete
                // call per item.
                for (int i = 0; i < selectedNews.size(); i++) {
                    String newsId = selectedNews.get(i).id;
                    String[] whereArgs = {newsId};
                    newsManager.executeSimpleDelete(
                            NewsAudioContract.CONTENT_URI,
                            "news_id=?",
                            whereArgs);
                }
                // Finishing the mode triggers onDestroyActionMode, which clears the selection and
                // the inActionMode flag.
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newsManager = new NewsManager(context, new EntityCreator<NewsDownloadedItem>() {
            @Override
            public NewsDownloadedItem create(Cursor cursor) {
                return new NewsDownloadedItem(cursor, 2);
            }
        });
        // Results arrive asynchronously; the cursor is both handed to the adapter and kept in the
        // cursor field for next and auto-play lookups.
        newsManager.executeQuery(
                LoaderManagerUtils.queryDownloadedAudioLoaderID,
                NewsAudioContract.CONTENT_URI,
                null, null, null, null,
                new QueryListener<NewsDownloadedItem>() {
                    @Override
                    public void closeResults() {
                        adapter.changeCursor(null);
                    }

                    @Override
                    public void handleResults(TypedCursor<NewsDownloadedItem> typedCursor) {
                        adapter.changeCursor(typedCursor.getCursor());
                        cursor = typedCursor.getCursor();

                    }
                });
        // Registered after the query is started, so the broadcast receivers exist before the
        // adapter-set and bound signals are processed.
        setLocalBroadcastReceiver();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement AudioPlayerListener; otherwise attaching fails with
        // a ClassCastException.
        if (context instanceof AudioPlayerListener)
            audioPlayerListener = (AudioPlayerListener) context;
        else
            throw new ClassCastException(context.toString()
                    + " must implement AudioPlayerListener");
    }

    //actionMode callback methods
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.player_delete, menu);
        MenuItem deleteItem = menu.findItem(R.id.menu_delete);
        // Tints the delete icon white; returning true lets the action mode start.
        if (menu != null)
            tintMenuIcon(context, deleteItem, R.color.white);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.player_fragment_recyclerlist, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregisters the three receivers registered in setLocalBroadcastReceiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(setPlayerAdapterReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(serviceHasBoundReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updatePlayerUIReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        // Resetting the static flag lets title clicks and startPlay work again once the delete
        // mode closes.
        PlayerAdapter.inActionMode = false;
        adapter.clearSelections();
    }

    /**
     * Called when an audio finishes: with a play model the listener chooses the next item;
     * otherwise auto-play advances to the next cursor row, and at the end of the list, or with
     * auto-play off, the play button returns to the play icon.
     */
    public void onEndPlay() {
        if (!playModel.equals("null")) {
            audioPlayerListener.chooseNextBaseOnPlayModel();
        } else {
            if (!autoPlay) {
                isPlaying = false;
                playButton.setImageResource(R.drawable.ic_play_circle_outline);
            } else if (cursor.moveToPosition(++currentItemPosition)) {
                preparePlay(currentItemPosition);
            } else {
                isPlaying = false;
                playButton.setImageResource(R.drawable.ic_play_circle_outline);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returns false so the RecyclerView and its rows still receive every touch; the detector
        // only watches for long presses.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onPlayerListImageClick(int position) {
        // Deletion is not allowed while playing; the first image tap starts the action mode and
        // every tap toggles that row's selection.
        if (!isPlaying) {
            if (actionMode == null) {
                actionMode = activity.startSupportActionMode(PlayerFragment.this);
                PlayerAdapter.inActionMode = true;
                toggleSelection(position);
            } else toggleSelection(position);
        } else {
            Toast.makeText(getActivity(), "stop playing to DELETE ", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPlayerListTitleClick(int position) {
        // Titles only play outside the delete mode; the position is stored before preparePlay so
        // next and auto-play continue from it.
        if (!PlayerAdapter.inActionMode) {
            itemChosen = true;
            currentItemPosition = position;
            preparePlay(position);
        } else {
            Toast.makeText(getActivity(), "EXIT delete model to PLAY", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returns false because the menu does not change after creation.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // When returning to the screen with a live player, the progress labels and polling are
        // restored.
        if (audioPlayerListener.isServiceBound()) {
            if (!audioPlayerListener.isPlayerNull())
                restorePlayProgress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops position polling while the fragment is not visible; onResume starts it again.
        if (!audioPlayerListener.isPlayerNull())
            killAudioRunnable();
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    //life cycle methods
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // context and activity are stored first because setPlayerRecyclerView and the gesture
        // listener need them.
        context = getContext();
        activity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);
        handler = new Handler();
        recyclerView = (RecyclerView) view.findViewById(R.id.player_fragment_recyclerview);
        setPlayerRecyclerView();
        itemImage = (ImageView) view.findViewById(R.id.player_item_image);
        seekBar = (SeekBar) view.findViewById(R.id.player_seekbar);
        nextButton = (ImageButton) view.findViewById(R.id.player_next_button);
        playButton = (ImageButton) view.findViewById(R.id.player_play_button);
        settingButton = (ImageButton) view.findViewById(R.id.player_setting_button);
        newsTitleText = (TextView) view.findViewById(R.id.player_news_title);
        currentTimeText = (TextView) view.findViewById(R.id.voice_current_time);
        durationText = (TextView) view.findViewById(R.id.voice_duration);
        playerItemTextImage = (TextView) view.findViewById(R.id.player_item_text_image);
        armView();
        // The preference file name comes from a string resource; first-time defaults are written
        // before the settings are read.
        preferences = getActivity()
                .getSharedPreferences(NHKUtils.getString(R.string.player_fragment_setting_pref_name), Context.MODE_PRIVATE);
        if (!preferences.contains("initialized")) {
            initSettingSharedPref();
        }
        fetchSettings();

    }

    /*
     * Restores the current and previous items, the player bar and the play progress
     * from the audio player, if a player exists.
     */
    public void recoverUI() {
        // The row highlight is restored only when audio is actually playing, but the player bar
        // and progress are refreshed for a paused player too.
        if (!audioPlayerListener.isPlayerNull()) {
            currentItem = audioPlayerListener.getCurrentPlayerListItem();
            previousItem = audioPlayerListener.getPreviousPlayerListItem();
            currentItemPosition = currentItem.position;
            itemChosen = true;
            if (audioPlayerListener.isPlaying()) {
                isPlaying = true;
                recoverItemUI(previousItem);
                setCurrentItemUI(currentItem);
            }
            setPlayerUI(currentItem);
            restorePlayProgress();
        }
    }

    @Override
    public void setAutoPlay(boolean isCheck) {
        // Stored locally so the next preparePlay passes it on, and forwarded at once so the
        // current player also uses it.
        autoPlay = isCheck;
        audioPlayerListener.setAutoPlay(isCheck);
    }

    @Override
    public void setPlayModel(String repeatModel) {
        // Stored for onEndPlay and the next button, and forwarded to the current player.
        playModel = repeatModel;
        audioPlayerListener.setPlayModel(playModel);
    }

    @Override
    public void setSpeed(String speed) {
        // Speed changes are accepted only on API 23 and above; on older versions a dialog is shown
        // and the stored speed stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.speed = speed;
            //This speed will be set in next prepare
            //set the speed for current play
            if (isPlaying) {
                audioPlayerListener.setSpeed(this.speed);
            }
        }else NHKUtils.buildChangeSpeedAlertDialog(context);
    }

    /**
     * Resumes the prepared player: blocked in delete mode, otherwise it switches the icon,
     * highlights the current row, refreshes both time labels and starts polling after 100 ms.
     */
    public void startPlay() {
        if (!PlayerAdapter.inActionMode) {
            isPlaying = true;
            audioPlayerListener.play();
            playButton.setImageResource(R.drawable.ic_pause_circle_outline);

            setCurrentItemUI(currentItem);

            currentTime = audioPlayerListener.getCurrentPosition();
            duration = audioPlayerListener.getDuration();

            seekBar.setMax(duration);
            currentTimeText.setText(String.format("%s : %s",
                    AudioController.calculateMinutes(currentTime),
                    AudioController.calculateSeconds(currentTime)));
            durationText.setText(String.format("%s : %s",
                    AudioController.calculateMinutes(duration),
                    AudioController.calculateSeconds(duration)));

            // A new runnable replaces any old one, so two loops never update the seek bar at once.
            setNewAudioRunnable();
            handler.postDelayed(audioRunnable, 100);

        } else {
            Toast.makeText(getActivity(), "Cannot play", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Polls the player position and updates the label and seek bar, reposting itself every 100 ms
     * until killRunnable sets killMe.
     */
    private class AudioRunnable implements Runnable {
        private boolean killMe = false;

        private void killRunnable() {
            killMe = true;
        }

        @Override
        public void run() {
            // The flag is checked on every run, so a killed runnable stops at its next scheduled
            // run instead of reposting.
            if (!killMe) {
                currentTime = audioPlayerListener.getCurrentPosition();
                currentTimeText.setText(String.format("%s : %s",
                        AudioController.calculateMinutes(currentTime),
                        AudioController.calculateSeconds(currentTime)));
                seekBar.setProgress(currentTime);
                seekBar.postDelayed(this, 100);
            }
        }
    }

    private class RecyclerViewDemoOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            // Long press starts the delete mode only when nothing is playing and no action mode is
            // open, selecting the row under the touch point.
            if (!isPlaying) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (actionMode == null) {
                    actionMode = activity.startSupportActionMode(PlayerFragment.this);
                    PlayerAdapter.inActionMode = true;
                    // The adapter position of the child found under the touch coordinates decides
                    // which row is selected.
                    int position = recyclerView.getChildAdapterPosition(child);
                    toggleSelection(position);
                    super.onLongPress(e);
                }
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Single taps need no handling here; row taps reach the click listeners given to the
            // adapter.
            return super.onSingleTapConfirmed(e);
        }
    }

}
