/*
 * Shows the local playlist of AudioItem entries with a thumbnail, a duration and a wave indicator
 * on the item the media controller has loaded. setItems stores the list and starts loadBitmaps,
 * which fills bitmapCache by position and hands it to PlaybackManager; binding reads the same
 * cache. Tapping a row loads the playlist into PlaybackManager in mode 1 when needed and opens the
 * player sheet. A removal mode, kept in the static removingMode flag, turns thumbnail and
 * check-icon taps into selection requests to the PlaylistFragment. The chosen positions are kept
 * in selectedItems.
 */
package io.github.renmezo.easynews.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.player.AudioPlayerFragment;
import io.github.renmezo.easynews.player.PlaylistFragment;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.view.AudioWaveView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class PlayerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Views of one playlist row, looked up once and reused across binds.
     */
    static class PlayerViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final AppCompatImageView image;
        final AppCompatImageView checkedIcon;
        final TextView titleView;
        final TextView durationView;
        final AudioWaveView waveView;
        final RelativeLayout playerItem;

        PlayerViewHolder(View itemView){
            super(itemView);
            this.itemView = itemView;
            this.image = itemView.findViewById(R.id.image);
            this.checkedIcon = itemView.findViewById(R.id.checked);
            this.titleView = itemView.findViewById(R.id.title);
            this.durationView = itemView.findViewById(R.id.duration);
            this.waveView = itemView.findViewById(R.id.audio_wave);
            this.playerItem = itemView.findViewById(R.id.player_item);
        }
    }

    /**
     * Static, so every instance shares it; onBindViewHolder reads it to choose between playback
     * taps and selection taps.
     */
    public static boolean removingMode = false;
    /**
     * Holds only selected positions, each with the value true. Deselected positions are deleted,
     * so size equals the number selected.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private ArrayList<AudioItem> audioList = new ArrayList<>();
    /**
     * Thumbnails keyed by the position as a string, such as "3". loadBitmaps fills it, and it is
     * read on bind and by PlaybackManager.
     */
    private final TreeMap<String, Bitmap> bitmapCache = new TreeMap<>();

    private Context context;
    private PlaylistFragment playerListener;

    /**
     * -1 means no row is active.
     */
    private int activePosition = -1;

    private int bitmapGeneration = 0;

    public PlayerListAdapter(Context context, PlaylistFragment playerListener) {
        this.context = context;
        this.playerListener = playerListener;
    }

    /**
     * Acts only when isConnected() on the media controller returns true. The playlist is sent to
     * PlaybackManager again, with the current bitmapCache, when another mode is set or needsReload
     * reports that audioList differs, so playAudio starts the item at the right index. context
     * must be a MainActivity for the sheet to open.
     */
    private void playItem(int position) {
        if (playerListener.getMediaController().isConnected()) {

            // Reload the playlist into the player if needed.
            if (PlaybackManager.getPlaylistType() != 1 || PlaybackManager.needsReload(audioList)) {
                PlaybackManager.setPlaylist(context, audioList, 1);
                PlaybackManager.setArtworks(bitmapCache);
            }

            playerListener.playAudio(position, audioList.get(position).getPath());
            AudioPlayerFragment bottomSheet = AudioPlayerFragment.newInstance(playerListener);
            bottomSheet.show(((MainActivity) context).getSupportFragmentManager(), "PodcastPlayerControllerBottomSheetFragment");
        }
    }

    /**
     * Reads the duration of the item's uri with MediaMetadataRetriever and formats it as
     * [hh:]mm:ss. The onNext handler writes the result into the holder, and the onError handler
     * writes the lower-cased unknown string instead.
     */
    private void loadDuration(AudioItem item, PlayerViewHolder holder) {
        Observable.just(item)
                .map((i) -> {
                    Uri uri = Uri.parse(i.getPath());
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    String duration;
                    try {
                        mmr.setDataSource(context, uri);
                        duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } finally {
                        mmr.release();
                    }

                    // A missing duration key makes parseInt fail with NumberFormatException.
                    int millSecond = Integer.parseInt(duration);
                    int second = (millSecond / 1000) % 60;
                    int minute = (millSecond / (1000 * 60)) % 60;
                    // Hours wrap at 24. Example: 3725000 ms gives 1 h, 2 min and 5 s and prints
                    // "01:02:05"; 65000 ms has no hour part and prints "01:05".
                    int hour = (millSecond / (1000 * 60 * 60)) % 24;

                    String minStr;
                    String secStr;

                    if (second < 10 ) {
                        secStr = "0" + second;
                    } else {
                        secStr = "" + second;
                    }

                    if (minute < 10) {
                        minStr = "0" + minute + ":" + secStr;
                    } else {
                        minStr = minute + ":" + secStr;
                    }

                    // The hour field appears only when it is non-zero, padded to two digits below
                    // 10.
                    if (hour < 10 && hour > 0) {
                        minStr = "0"+hour + ":" + minStr;
                    } else if (hour >= 10) {
                        minStr = hour + ":" + minStr;
                    }

                    return minStr;
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        holder.durationView.setText(context.getString(R.string.unknown).toLowerCase());
                    }

                    @Override
                    public void onNext(String s) {
                        holder.durationView.setText(s);
                    }
                });
    }

    /**
     * Fills bitmapCache for every item, keyed by its position in audioList; the lambda walks
     * a copy of audioList taken when the load starts. Local audio uses an embedded bitmap when one
     * exists and otherwise an identicon fetched for the item name. Other items read a stored image
     * file.
     */
    private void loadBitmaps() {
        final int generation = ++bitmapGeneration;
        Observable.just(new ArrayList<>(audioList))
                .map(items -> {
                    for (int i = 0; i < items.size(); i++) {
                        AudioItem item = items.get(i);

                        // Load bitmap from local or remote
                        if ("LOCAL_AUDIO".equals(item.getSource())) {
                            Uri uri = Uri.parse(item.getPath());
                            Bitmap local = PlaybackManager.loadLocalBitmap(context, uri);

                            if (local != null) {
                                // Caching and notifyItemChanged run with that position on the UI
                                // thread; context must be an Activity for that cast.
                                final int finalPosition = i;
                                ((Activity) context).runOnUiThread(() -> cacheBitmap(generation, finalPosition, local, true));
                            } else {
                                // The identicon is requested at size 82 with the item name as
                                // code. Its callback caches the result and may run after
                                // saveBitmapCache below, into the same map instance.
                                String identiconUrl = ApiConfig.apiBaseUrl+"/identicon?size=82&code=" + item.getTitle();

                                final int finalPosition = i;
                                PlaybackManager.loadArtwork(context, identiconUrl,
                                        bitmap -> ((Activity) context).runOnUiThread(
                                                () -> cacheBitmap(generation, finalPosition, bitmap, true)));
                            }

                        // Load bitmap from the stored file
                        } else {
                            Bitmap bitmap = PlaybackManager.loadBitmapFromFile(item.getImagePath());
                            final int finalPosition = i;
                            ((Activity) context).runOnUiThread(() -> cacheBitmap(generation, finalPosition, bitmap, false));

                        }
                    }

                    // Add to current playing mediasource
                    ((Activity) context).runOnUiThread(() -> {
                        if (generation == bitmapGeneration) {
                            saveBitmapCache();
                        }
                    });

                    return true;
                })
                .subscribeOn(Schedulers.computation())
                .subscribe();
    }

    private void cacheBitmap(int generation, int position, Bitmap bitmap, boolean notify) {
        if (generation == bitmapGeneration) {
            bitmapCache.put(String.valueOf(position), bitmap);
            if (notify) {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Pushes bitmapCache to PlaybackManager only while mode 1 is set. It first restores the
     * playlist if needsReload reports that audioList differs from what is loaded. In other modes,
     * playItem hands the cache over instead.
     */
    private void saveBitmapCache() {
        if (PlaybackManager.getPlaylistType() == 1) {

            // Add to current playing mediasource
            if (PlaybackManager.needsReload(audioList)) {
                PlaybackManager.setPlaylist(context, audioList);
            }
            PlaybackManager.setArtworks(bitmapCache);
        }
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }


    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the selected items in ascending position order, since SparseBooleanArray keeps its
     * keys sorted.
     */
    public List<AudioItem> getSelectedItems() {
        List<AudioItem> items =
                new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(audioList.get(selectedItems.keyAt(i)));
        }
        return items;
    }

    /**
     * Replaces the list and the thumbnails. Non-local items have the files-directory prefix
     * stripped from their path and uri, which changes the passed AudioItem objects themselves.
     * loadBitmaps runs last so that it sees the new list.
     */
    public void setItems(ArrayList<AudioItem> items) {
        bitmapCache.clear();
        this.audioList.clear();

        for (int i = 0; i < items.size(); i++) {
            AudioItem item = items.get(i);
            if (!item.getSource().equals("LOCAL_AUDIO")) {
                item.setImagePath(UiUtils.stripFilesDirPrefix(context,item.getImagePath()));
                item.setPath(UiUtils.stripFilesDirPrefix(context, item.getPath()));
            }

            this.audioList.add(item);
        }
        notifyDataSetChanged();

        loadBitmaps();
    }

    /**
     * Flips the selection of pos, deleting it rather than storing false so that getSelectedCount
     * stays exact.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    /**
     * Calls notifyItemChanged for the old active position and then, if the new one differs, stores
     * it and calls notifyItemChanged for it too. Passing the current value calls it only once.
     */
    public void setActivePosition(int activePosition) {
        if (this.activePosition >= 0) {
            notifyItemChanged(this.activePosition);
        }
        if (this.activePosition != activePosition) {
            this.activePosition = activePosition;
            notifyItemChanged(activePosition);
        }
    }

    @Override
    public int getItemCount() {
        return audioList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
        playerHolder.itemView.setActivated(selectedItems.get(position, false));

        final AudioItem audioItem = audioList.get(position);

        playerHolder.titleView.setText(audioItem.getTitle());

        // Rows are reused, so any wave indicator left from a previous item is stopped and hidden.
        // It is shown again below only for the loaded item.
        if (playerHolder.waveView.getVisibility() == View.VISIBLE) {
            if (playerHolder.waveView.isAnimating()) {
                playerHolder.waveView.stopAnimation();
            }
            playerHolder.waveView.setVisibility(View.GONE);
        }

        // Reset checked icon.
        playerHolder.checkedIcon.setVisibility(View.GONE);
        playerHolder.image.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));

        loadDuration(audioItem, playerHolder);
        // Only local audio uses the cache here; other items load their stored image file with
        // Picasso on each bind.
        if (audioItem.getSource().equals("LOCAL_AUDIO") &&
                bitmapCache.containsKey(String.valueOf(position))) {
            playerHolder.image.setImageBitmap(bitmapCache.get(String.valueOf(position)));
        } else {
            Picasso.get().load(new File(UiUtils.getFilePath(context, audioItem.getImagePath()))).into(playerHolder.image);
        }
        if (!removingMode) {
            playerHolder.playerItem.setBackgroundColor(Color.TRANSPARENT);
            playerHolder.image.setOnClickListener(view -> {
                // Selection is refused while mode 1 is set and isPlaying() on the media controller
                // returns true; the toast asks the user to pause.
                if (PlaybackManager.getPlaylistType() == 1 && playerListener.getMediaController().isPlaying()){
                    // No enter selection mode due to active audio playing.
                    Toast.makeText(context, "Please pause playing to enter removing model", Toast.LENGTH_SHORT).show();
                } else {
                    playerListener.startSelection(position);
                }
            });


            // Checks whether this item is the one loaded in the media controller by comparing its
            // CUSTOM_METADATA_KEY_AUDIO_PATH metadata value with the item's uri. The onNext handler
            // then shows a 16 dp wave, animated only when isPlaying() returns true. Errors are
            // ignored, which leaves the wave hidden.
            Observable.just(playerListener)
                    .map(activity -> playerListener.getMediaController().isConnected() && playerListener.getMediaController().getMediaController().getMetadata() != null &&
                            playerListener.getMediaController().getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH").equals(audioItem.getPath()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<Boolean>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onNext(Boolean active) {
                            if (active && playerHolder.getAdapterPosition() == position) {
                                playerHolder.waveView.setHeight(UiUtils.dpToPx(16.0F));
                                playerHolder.waveView.setVisibility(View.VISIBLE);
                                if (playerListener.getMediaController().isPlaying()) {
                                    playerHolder.waveView.startAnimation();
                                }
                            }
                        }
                    });


        } else {
            // In removal mode, a selected row gets the light primary theme color and the check
            // icon takes the tap. An unselected row hides the icon and lets the thumbnail take the
            // tap. Both call startSelection with the position.
            if (selectedItems.get(position, false)) {
                int activeColor = UiUtils.getThemeColor(context, "lightprimarycolor");
                playerHolder.playerItem.setBackgroundColor(activeColor);

                playerHolder.checkedIcon.setVisibility(View.VISIBLE);
                playerHolder.checkedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playerListener.startSelection(position);
                    }
                });

                playerHolder.image.setOnClickListener(null);
            } else {
                playerHolder.checkedIcon.setVisibility(View.GONE);
                playerHolder.checkedIcon.setOnClickListener(null);

                playerHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playerListener.startSelection(position);
                    }
                });
            }

        }

        // Playback starts only outside removal mode; inside it, the tap shows a toast.
        playerHolder.itemView.setOnClickListener(view -> {
            if (!removingMode) {
                playItem(position);
            } else {
                Toast.makeText(context, "Please exit removing model!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row layout, so viewType is ignored.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_player, parent, false);
        return new PlayerViewHolder(view);
    }
}
