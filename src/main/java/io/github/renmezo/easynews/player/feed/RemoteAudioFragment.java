/*
 * Streams a feed item's audio from its URL. When the session connects, the feed is fetched again,
 * the fresh item replaces the one from the arguments, the download/report popup menu is enabled,
 * and playRemoteAudio loads a one-item playlist unless the session already holds that URL. Artwork
 * is fetched asynchronously and handed to PlaybackManager when it arrives.
 */
package io.github.renmezo.easynews.player.feed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.remote.FeedFetcher;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;
import io.github.renmezo.easynews.feedsheet.ActionMenuDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class RemoteAudioFragment extends BaseAudioFragment {
    public static final String TAG = RemoteAudioFragment.class.getSimpleName();

    public static RemoteAudioFragment newInstance(FeedItem item) {
        RemoteAudioFragment fragment = new RemoteAudioFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("feed", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    void playRemoteAudio() {
        if (mediaController.isConnected()) {
            // The match is by audio URL, stored in the session's custom audio-path metadata; a
            // different or missing value means the playlist is rebuilt.
            if (mediaController.getMediaController().getMetadata() == null || !feed.getAudioUrl().equals(mediaController.getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH"))) {
                final TreeMap<String, Bitmap> metadata = new TreeMap<>();
                List<AudioItem> audioItems = new ArrayList<>();
                audioItems.add(new AudioItem(feed.getChannelId() + feed.getId(), "FEED_AUDIO", feed.getTitle(), feed.getImageUrl(), feed.getAudioUrl()));
                // Artwork arrives later. The callback fills key "0" and hands the map over again
                // only if the playlist type is still 4, so a bitmap that finishes after another
                // kind of playlist was loaded doesn't replace that playlist's artwork.
                PlaybackManager.loadArtwork(context, feed.getImageUrl(), bitmap -> {
                    metadata.put("0", bitmap);
                    if (PlaybackManager.getPlaylistType() == 4) {
                        PlaybackManager.setArtworks(metadata);
                    }
                });
                PlaybackManager.setPlaylist(context, audioItems, 4);
                // Set straight away while the map may still be empty, so playback doesn't wait for
                // the image.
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
        // The same check as the local variant, but against the feed's audio URL, which after the
        // fetch is the fetched item's URL.
        return mediaController.isConnected() && mediaController.getMediaController() != null && mediaController.getMediaController().getMetadata() != null && mediaController.getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH").equals(feed.getAudioUrl());
    }

    @Override
    void onMediaConnected() {
        // Playback starts from the fetch callback, not here, so it waits for the fresh feed item.
        FeedFetcher.fetch(context, feed.getChannelId(), feed.getId(), new FeedFetcher.FeedFetchCallback() {
            @Override
            public void onFeedFetched(FeedItem item) {
                // From here on, playRemoteAudio, isCurrentAudio and loadCoverImage use the fetched
                // item's URLs.
                feed = item;
                popupMenuButton.setVisibility(View.VISIBLE);
                // The menu actions read feed at click time, so they act on the fetched item; the
                // cast requires the host to be a FeedDetailActivity.
                popupMenuButton.setOnClickListener(v -> {
                    ActionMenuDialog dialog = new ActionMenuDialog();
                    dialog.setDownloadListener(() -> FeedHelper.downloadFeed(context, feed, false));
                    dialog.setReportListener(() -> FeedHelper.showReportDialog(context, feed));
                    dialog.show(((FeedDetailActivity) context).getSupportFragmentManager(), dialog.getTag());
                });
                // Play audio when we've got player setup & feed's audio
                playRemoteAudio();
            }
        });
    }

    @Override
    void loadCoverImage() {
        // An empty image URL skips loading and leaves the background as inflated.
        if (!feed.getImageUrl().isEmpty()) {
            RequestCreator creator = Picasso.get().load(feed.getImageUrl());
            creator.fit();
            creator.into(backgroundImage);
        }
    }
}
