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
import com.google.android.material.bottomsheet.a;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.s;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.dialog.AudioPlayerSheet;
import io.github.renmezo.easynews.dialog.CancelableRunnable;
import io.github.renmezo.easynews.helpers.media.AudioPlayerController;
import io.github.renmezo.easynews.helpers.media.PlaybackManager;
import io.github.renmezo.easynews.helpers.common.ApiConfig;
import io.github.renmezo.easynews.helpers.common.TimeFormat;
import io.github.renmezo.easynews.helpers.common.UiUtils;
import io.github.renmezo.easynews.helpers.prefs.PlayerChecks;
import io.github.renmezo.easynews.services.AudioPlayerService;

import java.io.File;

public class AudioPlayerFragment extends AudioPlayerSheet {
    private boolean needsPositionRestore = false;

    public static AudioPlayerFragment newInstance(AudioPlayerSheet callback) {
        return new AudioPlayerFragment();
    }

    private void loadImageFromFile(File file){
        s request =  Picasso.h().l(file);
        request.d();
        request.a();
        request.f(backgroundView);
    }

    private void loadImageFromUrl(String url){
        s request = Picasso.h().m(url);
        request.d();
        request.a();
        request.f(backgroundView);
    }

    protected void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata == null) return;

        String imgPath = metadata.h("CUSTOM_METADATA_KEY_IMG_PATH");
        String audioPath = metadata.h("CUSTOM_METADATA_KEY_AUDIO_PATH");
        switch (metadata.h("CUSTOM_METADATA_KEY_SOURCE")){
            case "LOCAL_AUDIO":
                Uri audioUri = Uri.parse(audioPath);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, audioUri);
                byte[] audioArt = retriever.getEmbeddedPicture();
                if (audioArt != null){
                    backgroundView.setImageBitmap(BitmapFactory.decodeByteArray(audioArt,0, audioArt.length));
                } else {
                    loadImageFromUrl(ApiConfig.BASE_URL + "/identicon?size=228&code=" + metadata.e().e());
                }
                break;
            default:
                if (imgPath.isEmpty()){
                    loadImageFromUrl(ApiConfig.BASE_URL + "/identicon?code=" + metadata.e().e());
                } else {
                    loadImageFromFile(new File(imgPath));
                }
                break;
        }
        titleView.setText(metadata.e().e());
    }

    @Override
    public Dialog T1(Bundle savedInstanceState) {
        a dialog = (a)super.T1(savedInstanceState);
        dialog.setOnShowListener( dialogInterface -> {
            a d = (a)dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.S(bottomSheet);
            behavior.e0(Resources.getSystem().getDisplayMetrics().heightPixels);
            behavior.i0(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    private class ControllerCallback extends MediaControllerCompat.a {
        @Override
        public void d(MediaMetadataCompat metadata) {
            if (metadata == null) return;
            if (PlaybackManager.getPlayerType() != 1) return;
            resetPlaybackUi();
            needsPositionRestore = true;
            updateMetadata(metadata);
            permissionRequested = false;
        }

        @Override
        public void e(PlaybackStateCompat state) {
            if (state == null) return;
            if (PlaybackManager.getPlayerType() != 1) return;
            if (state.g() == PlaybackStateCompat.STATE_PLAYING){
                if (needsPositionRestore && mediaPlayer.getController().b()
                        .f(MediaMetadataCompat.METADATA_KEY_DURATION) > 0){
                    setupPlayback();
                    needsPositionRestore = false;
                }
                playButton.setImageResource(R.drawable.ic_pause);
                if(PlaybackManager.getAudioSessionId() != -1 && !permissionRequested
                            && hasRecordPermission()
                            && PlayerChecks.isVisualizerEnabled(context)){
                    permissionRequested = true;
                    visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                }
                startDiscRotation();
            } else if (state.g() == PlaybackStateCompat.STATE_PAUSED){
                playButton.setImageResource(R.drawable.ic_play);
                pauseDiscRotation();
            } else if (state.g() == PlaybackStateCompat.STATE_STOPPED){
                resetPlaybackUi();
                pauseDiscRotation();
            }

        }

        @Override
        public void i() {
            e(null);
        }
    }

    @Override
    protected void cancelProgressIfRunning(){
        super.cancelProgressIfRunning();
        progressTask = new CancelableRunnable(() -> {
            if (mediaPlayer.isConnected())
                currentPosition = mediaPlayer.getController().c().f();
            if (TimeFormat.hours(duration).equals("00"))
                currentTimeView.setText(String.format("%s:%s",
                        TimeFormat.minutes(currentPosition), TimeFormat.seconds(currentPosition)));
            else
                currentTimeView.setText(String.format("%s:%s:%s",
                        TimeFormat.hours(currentPosition),
                        TimeFormat.minutes(currentPosition), TimeFormat.seconds(currentPosition)));
            seekBar.setProgress((int) (currentPosition*10000L/duration));
            seekBar.postDelayed(progressTask, 100);
        });
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater = inflater.cloneInContext(new ContextThemeWrapper(t(), UiUtils.currentThemeRes()));
        View rootView = inflater.inflate(R.layout.bottom_sheet_audio_player, container, false);
        bindViews(rootView);
        mediaPlayer = new AudioPlayerController(context, AudioPlayerService.class, new ControllerCallback());
        return rootView;
    }
}
