/*
 * Binds a list of class items to a RecyclerView, using a video-card layout for type 1 and a plain
 * row for every other type, and opens ClassDetailActivity on tap. setClasses is the entry point.
 * It stores the list and rebuilds the audio playlist from the type 2 items. It then loads one
 * artwork bitmap from the encoded image URL and, when the player's playlist type is 9, pushes the
 * playlist and artworks into PlaybackManager. onBindViewHolder reads PlaybackManager and the
 * injected AudioPlayerController to mark the audio row that is currently playing. Taps are gated
 * by login state, list position and the prime-plan flag given at construction.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.audio.AudioPathResolver;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.lessonfavorite.ClassItem;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.ClassDetailActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Replaced wholesale by setClasses; getItemCount and binding read it directly, so it starts
     * empty rather than null.
     */
    private List<ClassItem> classes = new ArrayList<>();
    private String imageBaseUrl;
    /**
     * Playlist entries for the type 2 classes only, in list order, rebuilt from scratch on each
     * setClasses call.
     */
    private ArrayList<AudioItem> audioItems = new ArrayList<>();
    /**
     * Artwork per playlist index, keyed by the index as a string ("0", "1", ...) and handed to
     * PlaybackManager.setArtworks.
     */
    private final TreeMap<String, Bitmap> bitmapCache = new TreeMap<>();
    private boolean hasPrimePlan;
    private AudioPlayerController playerManager;

    public ClassListAdapter(Context context, boolean hasPrimePlan, String imageBaseUrl, AudioPlayerController playerManager) {
        this.context = context;
        this.hasPrimePlan = hasPrimePlan;
        this.imageBaseUrl = imageBaseUrl;
        this.playerManager = playerManager;
        // URLEncoder uses form encoding, which turns a space into "+", so each "+" is swapped for
        // "%20" to suit a URL path. For example, "my lesson.png" becomes "my%20lesson.png"
        // appended to the lesson base URL. If encoding throws, the raw value assigned just above
        // stays in place.
        try {
            this.imageBaseUrl = ApiConfig.lessonBaseUrl
                    + URLEncoder.encode(imageBaseUrl, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base holder for every view type; onBindViewHolder casts each holder to it, which works
     * because VideoClassViewHolder extends it.
     */
    class ClassViewHolder extends RecyclerView.ViewHolder {
        final View rootView;

        final TextView dateView;
        final TextView titleView;
        final TextView summaryView;
        final MaterialButton actionButton;
        final ImageView typeIcon;

        ClassViewHolder(View v) {
            super(v);
            rootView = v;
            dateView = (TextView) v.findViewById(R.id.date);
            titleView = (TextView) v.findViewById(R.id.title);
            summaryView = (TextView) v.findViewById(R.id.summary);
            actionButton = (MaterialButton) v.findViewById(R.id.material_icon_button);
            typeIcon = (ImageView) v.findViewById(R.id.class_type);
        }
    }

    class VideoClassViewHolder extends ClassViewHolder {
        final ImageView coverImage;

        VideoClassViewHolder(View v) {
            super(v);
            coverImage = (ImageView) v.findViewById(R.id.video_cover);
        }
    }

    private void startClassDetail(ClassItem classItem) {
        Intent intent = new Intent(context, ClassDetailActivity.class);
        intent.putExtra("class", classItem);
        intent.putExtra("lesson_img_url", imageBaseUrl);
        context.startActivity(intent);
    }

    private void openClass(ClassItem classItem) {

        startClassDetail(classItem);

    }

    public void setClasses(List<ClassItem> classes) {
        this.classes = classes;
        // Both are cleared before rebuilding so entries from a previous list do not linger in the
        // playlist or the artwork map.
        audioItems.clear();
        bitmapCache.clear();
        for (ClassItem item : classes) {

            // type 2: audio class
            if (item.getType() == 2) {
                // Each audio entry carries the class title, the shared lesson image URL and the
                // class's audio path, which onBindViewHolder later compares with the player's
                // metadata.
                audioItems.add(new AudioItem(AudioPathResolver.getAudioId(item), "CLASS_AUDIO", item.getTitle(), imageBaseUrl, item.getAudioPath()));

            }

        }

        // The callback stores the single loaded bitmap under every playlist index, so with three
        // audio items the keys "0", "1" and "2" all map to the same image. The playlist is
        // replaced only when needsReload says so.
        PlaybackManager.loadArtwork(context, imageBaseUrl, (bitmap) -> {
            for (int i = 0; i < audioItems.size(); i++) {
                String key = String.valueOf(i);
                bitmapCache.put(key, bitmap);
            }

            if (PlaybackManager.getPlaylistType() == 9) {
                if (PlaybackManager.needsReload(audioItems))
                    PlaybackManager.setPlaylist(context, audioItems);
                PlaybackManager.setArtworks(bitmapCache);
            }
        });


        // Runs right away, before the artwork callback, so rows appear without waiting for the
        // image.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return classes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The class type doubles as the view type: 1 selects the video layout in
        // onCreateViewHolder, and any other value selects the plain layout.
        return classes.get(position).getType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClassItem classItem = classes.get(position);

        ClassViewHolder classHolder = (ClassViewHolder) holder;
        // createTime is in seconds and is scaled to milliseconds, e.g. 1,000 s becomes 1,000,000
        // ms, then shown as an abbreviated age relative to now.
        CharSequence createTime = DateUtils.getRelativeTimeSpanString(classItem.getCreateTime() * 1000L,
                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
        classHolder.dateView.setText(createTime.toString());
        classHolder.titleView.setText(classItem.getTitle());
        classHolder.summaryView.setText((classItem.getSummary()));

        // Concatenating with an empty string turns the numeric count into button text, e.g. 12
        // becomes "12".
        String btnContent = "" + classItem.getCount();

        classHolder.actionButton.setText(btnContent);

        // check if holder is a video class
        if (holder.getItemViewType() == 1) {
            VideoClassViewHolder videoHolder = (VideoClassViewHolder) holder;

            if (!classItem.getCoverUrl().isEmpty()) {

                RequestCreator rb = Picasso.get()
                        .load(classItem.getCoverUrl());
                rb.placeholder(R.drawable.placeholder);
                rb.fit();
                rb.centerCrop();
                rb.into(videoHolder.coverImage);
            } else {
                RequestCreator rb = Picasso.get()
                        .load(R.drawable.placeholder);
                rb.fit();
                rb.centerCrop();
                rb.into(videoHolder.coverImage);
            }
        }

        switch (classItem.getType()) {
            case 1: // video
                classHolder.typeIcon.setBackgroundResource(R.drawable.ic_class_video_index);
                break;
            case 2: // audio
                // check if it is playing
                if (PlaybackManager.getPlaylistType() == 9
                        && playerManager.isConnected()
                        && playerManager.getMediaController().getMetadata() != null
                        && playerManager.getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH")
                        .equals(classItem.getAudioPath())) {

                    // An audio row gets the playing icon only when the playlist type is 9, the
                    // player is connected and has metadata, and the stored audio path equals this
                    // item's path. The checks run in that order, so the controller is queried only
                    // once connected.
                    classHolder.typeIcon.setBackgroundResource(R.drawable.ic_class_audio_playing_index);
                } else {
                    classHolder.typeIcon.setBackgroundResource(R.drawable.ic_class_audio_index);
                }
                break;
            case 3: // rich text
                classHolder.typeIcon.setBackgroundResource(R.drawable.ic_class_rich_text_index);
                break;
        }

        // A logged-in user goes straight to the detail screen. Otherwise only the first row, or
        // any row for a prime-plan user, opens; other rows show the upgrade dialog. The position
        // used is the one captured at bind time.
        classHolder.rootView.setOnClickListener(v -> {

            if (NetworkUtils.isLoggedIn(context)) {

                startClassDetail(classItem);

            } else {
                if (position == 0 || hasPrimePlan)
                    openClass(classItem);
                else {
                    String paidClass = context.getString(R.string.access_paid_class);
                    String suggestContent = context.getString(R.string.please_upgrade_to_prime_plan, paidClass);
                    UiUtils.showUpgradePlanDialog(context, suggestContent);}
            }

        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == 1) {
            View itemView = inflater.inflate(R.layout.item_video_class_list, parent, false);
            return new VideoClassViewHolder(itemView);
        }

        View itemView = inflater.inflate(R.layout.item_class_list, parent, false);
        return new ClassViewHolder(itemView);

    }
}
