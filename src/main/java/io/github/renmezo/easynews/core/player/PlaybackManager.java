/*
 * The playlist that AudioPlayerService plays, shared by every screen that plays audio: its items, its
 * type (1 local playlist, 2 podcast, 3 feed article audio, 4 feed audio page, 5 syllabary, 6 text to
 * speech, 9 lesson class audio; 0 none), the current index, the artworks by index and the playback
 * mode (1 repeat one, 2 repeat all, 3 shuffle). Screens set a playlist here and then ask the service
 * for an index as media id; the service reads the items and publishes the audio session id back.
 */
package io.github.renmezo.easynews.core.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;

import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.ELer;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class PlaybackManager {

    public interface ArtworkCallback {
        void onLoaded(Bitmap bitmap);
    }

    private static final List<AudioItem> playlist = new ArrayList<>();
    private static int playlistType = 0;
    private static int currentIndex = 0;
    private static TreeMap<String, Bitmap> artworks = new TreeMap<>();
    private static int audioSessionId = -1;
    private static int playbackMode = 2;
    /** Counts the playlists set with a type; an item loaded from an earlier one is stale. */
    private static int playlistVersion = 0;

    public static synchronized int getPlaylistType() {
        return playlistType;
    }

    /**
     * Replaces the playlist and its type; the index goes back to 0 and the artworks are dropped.
     */
    public static synchronized void setPlaylist(Context context, List<AudioItem> items, int type) {
        setPlaylist(context, items);
        playlistType = type;
        currentIndex = 0;
        artworks = new TreeMap<>();
        playlistVersion++;
    }

    /**
     * Replaces the items and keeps the type.
     */
    public static synchronized void setPlaylist(Context context, List<AudioItem> items) {
        playlist.clear();
        playlist.addAll(items);
    }

    public static synchronized List<AudioItem> getPlaylist() {
        return new ArrayList<>(playlist);
    }

    /**
     * True when items differ from the loaded playlist in length or in any audio id or path.
     */
    public static synchronized boolean needsReload(List<AudioItem> items) {
        if (items.size() != playlist.size()) {
            return true;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = playlist.get(i);
            if (!Objects.equals(a.getAudioId(), b.getAudioId()) || !Objects.equals(a.getPath(), b.getPath())) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void clearPlaylist() {
        playlist.clear();
        playlistType = 0;
        currentIndex = 0;
        artworks = new TreeMap<>();
        playlistVersion++;
    }

    public static synchronized int getPlaylistVersion() {
        return playlistVersion;
    }

    public static synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public static synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The session metadata of the item whose index is mediaId, without duration (the service adds it
     * once the audio is prepared), or null when there is no such item.
     */
    public static synchronized MediaMetadataCompat getMetadata(String mediaId) {
        int index = Integer.parseInt(mediaId);
        if (index < 0 || index >= playlist.size()) {
            return null;
        }
        AudioItem item = playlist.get(index);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
                .putString("CUSTOM_METADATA_KEY_AUDIO_PATH", item.getPath())
                .putString("CUSTOM_METADATA_KEY_IMG_PATH", item.getImagePath())
                .putString("CUSTOM_METADATA_KEY_SOURCE", item.getSource());
        Bitmap artwork = artworks.get(mediaId);
        if (artwork != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
        }
        return builder.build();
    }

    /**
     * Keeps the map itself, so bitmaps put into it later are seen too.
     */
    public static synchronized void setArtworks(TreeMap<String, Bitmap> bitmaps) {
        artworks = bitmaps;
    }

    /**
     * Downloads the image in the background and hands it over on the main thread; nothing is called
     * when it can't be loaded.
     */
    public static void loadArtwork(Context context, String url, ArtworkCallback callback) {
        Observable.just(url)
                .map(u -> Picasso.get().load(u).get())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        callback.onLoaded(bitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * A path relative to the app's files directory is read from there; null when there is no image.
     */
    public static Bitmap loadBitmapFromFile(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = path.startsWith("/") ? new File(path) : new File(ELer.getInstance().getFilesDir(), path);
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * The picture embedded in the audio at uri, or null.
     */
    public static Bitmap loadLocalBitmap(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            byte[] picture = retriever.getEmbeddedPicture();
            return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static synchronized int getAudioSessionId() {
        return audioSessionId;
    }

    public static synchronized void setAudioSessionId(int id) {
        audioSessionId = id;
    }

    public static synchronized int getPlaybackMode() {
        return playbackMode;
    }

    public static synchronized void setPlaybackMode(int mode) {
        playbackMode = mode;
    }
}
