/*
 * Plays a feed item's stored audio file. onAttach resolves the item's image and audio paths, and
 * once the session connects, playLocalAudio loads a one-item playlist for that file unless the
 * session already holds it. isCurrentAudio compares the session's custom audio-path metadata with
 * the resolved audio path, and the cover is loaded from the image file.
 */
package io.github.renmezo.easynews.player.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class LocalAudioFragment extends BaseAudioFragment {
    public static final String TAG = LocalAudioFragment.class.getSimpleName();
    private String imagePath;
    private String audioPath;

    public static LocalAudioFragment newInstance(FeedItem item) {
        LocalAudioFragment fragment = new LocalAudioFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("feed", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Resolved after super.onAttach, which is where feed is read from the arguments.
        imagePath = UiUtils.getFilePath(context, feed.getImagePath());
        audioPath = UiUtils.getFilePath(context, feed.getAudioPath());
    }

    void playLocalAudio() {
        if (mediaController.isConnected()) {
            // A new playlist is built only when the session has no metadata or holds a different
            // path; otherwise the loaded item is played again without rebuilding.
            if (mediaController.getMediaController().getMetadata() == null || !audioPath.equals(mediaController.getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH"))) {
                TreeMap<String, Bitmap> metadata = new TreeMap<>();
                List<AudioItem> audioItems = new ArrayList<>();
                // The item id joins the channel id and feed id. The artwork map uses key "0", the
                // same id passed to playFromMediaId.
                audioItems.add(new AudioItem(feed.getChannelId() + feed.getId(), "FEED_AUDIO", feed.getTitle(),
                        imagePath, audioPath));
                metadata.put("0", PlaybackManager.loadBitmapFromFile(imagePath));
                // Type 4 is the value the base fragment's callback checks before reacting to state
                // changes.
                PlaybackManager.setPlaylist(context, audioItems, 4);
                PlaybackManager.setArtworks(metadata);
                mediaController.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
                mediaController.getMediaController().getTransportControls().playFromMediaId("0", null);
            } else {
                mediaController.getMediaController().getTransportControls().playFromMediaId("0", null);
            }
        }
    }

    @Override
    boolean isCurrentAudio() {
        // Requires a connected controller with metadata before reading the custom audio-path key.
        return mediaController.isConnected() && mediaController.getMediaController() != null && mediaController.getMediaController().getMetadata() != null && mediaController.getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH").equals(audioPath);
    }

    @Override
    void onMediaConnected() {
        playLocalAudio();
    }

    @Override
    void loadCoverImage() {
        // An empty path means no cover is loaded and the background stays as inflated.
        if (!imagePath.isEmpty()) {
            RequestCreator creator = Picasso.get().load(new File(imagePath));
            creator.fit();
            creator.into(backgroundImage);
        }
    }
}
