/*
 * Bottom-sheet audio player that opens fully expanded and follows a media session through
 * AudioPlayerController. A MediaControllerCompat callback reacts to metadata and playback-state
 * changes, but only while PlaybackManager reports playlist type 1. New metadata resets the UI,
 * loads the artwork and title, and flags that the playback position must be set up once playing
 * starts. State changes switch the play/pause icon, the disc rotation and the visualizer. A task
 * reposted on the seek bar every 100 ms reads the session position and updates the elapsed-time
 * text and the seek bar.
 */
package io.github.renmezo.easynews.player;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.dialog.AudioPlayerSheet;
import io.github.renmezo.easynews.dialog.CancelableRunnable;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.TimeFormat;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.services.AudioPlayerService;

import java.io.File;

public class AudioPlayerFragment extends AudioPlayerSheet {
    /**
     * Set when new metadata arrives and cleared once setupPlayback has run after playback starts
     * with a known duration.
     */
    private boolean needsPositionRestore = false;

    public static AudioPlayerFragment newInstance(PlaylistFragment callback) {
        return new AudioPlayerFragment();
    }

    /**
     * fit() sizes the image to the background view and centerCrop() fills it, trimming the
     * overflow from the center; Picasso defers a fit() load until the view has been measured.
     */
    private void loadImageFromFile(File file){
        RequestCreator request =  Picasso.get().load(file);
        request.fit();
        request.centerCrop();
        request.into(backgroundView);
    }

    private void loadImageFromUrl(String url){
        RequestCreator request = Picasso.get().load(url);
        request.fit();
        request.centerCrop();
        request.into(backgroundView);
    }

    protected void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata == null) return;

        String imgPath = metadata.getString("CUSTOM_METADATA_KEY_IMG_PATH");
        String audioPath = metadata.getString("CUSTOM_METADATA_KEY_AUDIO_PATH");
        // The source key selects where the artwork comes from: the embedded picture of a local
        // audio file, or the stored image path.
        switch (metadata.getString("CUSTOM_METADATA_KEY_SOURCE")){
            case "LOCAL_AUDIO":
                Uri audioUri = Uri.parse(audioPath);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, audioUri);
                byte[] audioArt = retriever.getEmbeddedPicture();
                try {
                    // The retriever is released before decoding, since only the byte array is
                    // needed afterwards; any exception from release is ignored.
                    retriever.release();
                } catch (Exception ignored) {
                }
                // Without embedded art, the background falls back to a server identicon at size
                // 228, keyed by the track title.
                if (audioArt != null){
                    backgroundView.setImageBitmap(BitmapFactory.decodeByteArray(audioArt,0, audioArt.length));
                } else {
                    loadImageFromUrl(ApiConfig.apiBaseUrl + "/identicon?size=228&code=" + metadata.getDescription().getTitle());
                }
                break;
            default:
                // For other sources, an empty image path also falls back to the identicon, without
                // a size parameter; otherwise the path is resolved to a local file.
                if (imgPath.isEmpty()){
                    loadImageFromUrl(ApiConfig.apiBaseUrl + "/identicon?code=" + metadata.getDescription().getTitle());
                } else {
                    loadImageFromFile(new File(UiUtils.getFilePath(context, imgPath)));
                }
                break;
        }
        titleView.setText(metadata.getDescription().getTitle());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast relies on the parent sheet returning a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener( dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog)dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            // The peek height is set to the full screen height and the state to expanded, so the
            // sheet opens at full height; this runs on show, when the dialog's sheet view can be
            // found.
            behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    private class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata == null) return;
            // Any playlist type other than 1 leaves this UI untouched.
            if (PlaybackManager.getPlaylistType() != 1) return;
            resetPlaybackUi();
            needsPositionRestore = true;
            updateMetadata(metadata);
            // Reset so that the visualizer is attached again for the new track on its next play.
            permissionRequested = false;
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) return;
            if (PlaybackManager.getPlaylistType() != 1) return;
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING){
                // Position setup waits until the track is playing and its metadata duration is
                // positive, so it runs once per track after the duration is known.
                if (needsPositionRestore && mediaPlayer.getMediaController().getMetadata()
                        .getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0){
                    setupPlayback();
                    needsPositionRestore = false;
                }
                playButton.setImageResource(R.drawable.ic_pause);
                // Attaches the visualizer at most once per track, and only with a valid session id
                // (not -1), record permission, visualization enabled in preferences, and no attach
                // since the last metadata change.
                if(PlaybackManager.getAudioSessionId() != -1 && !permissionRequested
                            && hasRecordPermission()
                            && PlayerChecks.isVisualization(context)){
                    permissionRequested = true;
                    visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                }
                startDiscRotation();
            } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED){
                playButton.setImageResource(R.drawable.ic_play);
                pauseDiscRotation();
            } else if (state.getState() == PlaybackStateCompat.STATE_STOPPED){
                resetPlaybackUi();
                pauseDiscRotation();
            }

        }

        @Override
        public void onSessionDestroyed() {
            // Passing null hits the null check in onPlaybackStateChanged, so a destroyed session
            // changes nothing in the UI.
            onPlaybackStateChanged(null);
        }
    }

    @Override
    protected void cancelProgressIfRunning(){
        // The parent's cancel runs first, then a new task is assigned but not posted here; once it
        // runs, it reposts itself every 100 ms.
        super.cancelProgressIfRunning();
        progressTask = new CancelableRunnable(() -> {
            if (mediaPlayer.isConnected())
                currentPosition = mediaPlayer.getMediaController().getPlaybackState().getPosition();
            // Hours are shown only when the total duration has a non-zero hour part: a 45-minute
            // track shows mm:ss, while a 70-minute one shows hh:mm:ss for the current position
            // too.
            if (TimeFormat.formatHours(duration).equals("00"))
                currentTimeView.setText(String.format("%s:%s",
                        TimeFormat.formatMinutes(currentPosition), TimeFormat.formatSeconds(currentPosition)));
            else
                currentTimeView.setText(String.format("%s:%s:%s",
                        TimeFormat.formatHours(currentPosition),
                        TimeFormat.formatMinutes(currentPosition), TimeFormat.formatSeconds(currentPosition)));
            // The seek bar uses a 0 to 10000 scale, and the 10000L factor keeps the product in
            // long: a position of 30000 in a duration of 120000 gives 2500.
            seekBar.setProgress((int) (currentPosition*10000L/duration));
            seekBar.postDelayed(progressTask, 100);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned with the app's current theme, so the sheet's views are styled by
        // it rather than by the dialog's default theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));
        View rootView = inflater.inflate(R.layout.bottom_sheet_audio_player, container, false);
        bindViews(rootView);
        // The controller connects to AudioPlayerService and delivers session events to
        // ControllerCallback.
        mediaPlayer = new AudioPlayerController(context, AudioPlayerService.class, new ControllerCallback());
        return rootView;
    }
}
