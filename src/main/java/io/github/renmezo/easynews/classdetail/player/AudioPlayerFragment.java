package io.github.renmezo.easynews.classdetail.player;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gauravk.audiovisualizer.visualizer.CircleLineVisualizer;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.ads.AdLoader;
import io.github.renmezo.easynews.core.media.AudioPlayerManager;
import io.github.renmezo.easynews.core.media.MediaBrowserHelper;
import io.github.renmezo.easynews.core.media.MediaIdHelper;
import io.github.renmezo.easynews.core.media.PlaylistItem;
import io.github.renmezo.easynews.core.model.Lesson;
import io.github.renmezo.easynews.core.prefs.PlayerPreferences;
import io.github.renmezo.easynews.core.util.TimeFormatter;
import io.github.renmezo.easynews.dialog.CancelableRunnable;
import io.github.renmezo.easynews.screen.fragment.dialog.PlayerSettingsDialog;
import io.github.renmezo.easynews.services.AudioPlayerService;

import java.util.ArrayList;
import java.util.TreeMap;

public class AudioPlayerFragment extends Fragment {
    public static final String TAG = AudioPlayerFragment.class.getSimpleName();
    MediaBrowserHelper mediaController;
    Context context;
    boolean visualizerAttached = false;
    CircleLineVisualizer visualizer;
    private TextView titleView;
    private ImageView logoView;
    private ImageView backgroundView;
    private ObjectAnimator rotateAnimator;
    private Handler handler;
    private ImageButton settingsButton;
    private FloatingActionButton playButton;
    private ImageView goBackButton;
    private ImageView goAheadButton;
    private SeekBar seekBar;
    private MaterialCardView preparingView;
    private TextView currentTimeView;
    private TextView durationView;
    private long currentPositionMs;
    private long durationMs;
    private CancelableRunnable progressTask;
    private Lesson lesson;
    private String imageUrl;
    private boolean pendingMetadataLoad = false;
    private FrameLayout adPlaceholder;

    private void setupDuration() {
        if (!mediaController.isConnected()) {
            return;
        }

        if (mediaController.getController().b() == null) {
            return;
        }

        currentPositionMs = mediaController.getController().c().f();
        durationMs = mediaController.getController().b().f(MediaMetadataCompat.METADATA_KEY_DURATION);
        seekBar.setMax(10000);
        preparingView.setVisibility(View.INVISIBLE);
        if (!TimeFormatter.getHours(durationMs).equals("00")) {
            //In case of really long audio (longer than an hour)
            durationView.setText(String.format("%s:%s:%s", TimeFormatter.getHours(durationMs), TimeFormatter.getMinutes(durationMs), TimeFormatter.getSeconds(durationMs)));
            currentTimeView.setText("00:00:00");
        } else {
            durationView.setText(String.format("%s:%s", TimeFormatter.getMinutes(durationMs), TimeFormatter.getSeconds(durationMs)));
            currentTimeView.setText("00:00");
        }

        startProgressTask();
        handler.postDelayed(progressTask, 100);
    }

    private void bindViews(View view) {
        backgroundView = view.findViewById(R.id.background);
        logoView = view.findViewById(R.id.eler_logo);
        visualizer = view.findViewById(R.id.blob);
        visualizer.setDrawLine(true);
        settingsButton = view.findViewById(R.id.player_setting_button);
        settingsButton.setOnClickListener(clickedView -> {
            if (t() != null) {
                androidx.fragment.app.i_2 fragmentManager = t().s();
                PlayerSettingsDialog.newInstance(new PlayerSettingsListener(this)).Y1(fragmentManager, "dialogfragment_player_setting");
            }
        });
        preparingView = view.findViewById(R.id.preparing_pb);
        seekBar = view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaController.isConnected()) {
                    if (mediaController.getController().b() == null) {
                        return;
                    }
                    mediaController.getController().d().d((int) (progress * durationMs / 10000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        currentTimeView = view.findViewById(R.id.voice_current_time);
        durationView = view.findViewById(R.id.voice_duration);
        titleView = view.findViewById(R.id.title);
        titleView.setText(lesson.getTitle());
        playButton = view.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimatorSet buttonAnimatorSet = new AnimatorSet();
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(playButton, "scaleX", new float[]{1f, 1.1f}).setDuration(111);
                animatorX.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorX.setRepeatCount(1);
                animatorX.setRepeatMode(ObjectAnimator.REVERSE);

                ObjectAnimator animatorY = ObjectAnimator.ofFloat(playButton, "scaleY", new float[]{1f, 1.1f}).setDuration(111);
                animatorY.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorY.setRepeatCount(1);
                animatorY.setRepeatMode(ObjectAnimator.REVERSE);

                buttonAnimatorSet.playTogether(animatorX, animatorY);
                buttonAnimatorSet.start();

                if (mediaController.isConnected()) {
                    if (mediaController.isPlaying()) {
                        pausePlayback();
                    } else {
                        resumePlayback();
                    }
                }
            }
        });
        goBackButton = view.findViewById(R.id.go_back);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaController.isConnected()) {
                    int seek = PlayerPreferences.getSeekStep(context);
                    mediaController.getController().d().d(Math.max(currentPositionMs - seek, 0L));
                }
            }
        });
        goAheadButton = view.findViewById(R.id.go_ahead);
        goAheadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaController.isConnected()) {
                    int seek = PlayerPreferences.getSeekStep(context);
                    mediaController.getController().d().d(Math.min(currentPositionMs + seek, durationMs));
                }
            }
        });
    }

    final boolean hasRecordPermission() {
        return d.g.h.a.a(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void stopProgressTask() {
        if (progressTask != null) {
            progressTask.cancel();
            handler.removeCallbacks(progressTask);
        }
    }

    public static AudioPlayerFragment newInstance(Lesson lesson, String imageUrl) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("class", lesson);
        arg.putString("lesson_img_url", imageUrl);
        fragment.y1(arg);
        return fragment;
    }

    private void pausePlayback() {
        if (mediaController.isConnected()) {
            mediaController.getController().d().a();
        }
    }

    private void resumePlayback() {
        if (mediaController.isConnected()) {
            mediaController.getController().d().b();
        }
    }

    final void requestRecordPermission() {
        androidx.core.app.a.n((androidx.core.app.e_2) context, new String[]{Manifest.permission.RECORD_AUDIO}, 2829);
    }

    private void resetPlayerUi() {
        stopProgressTask();
        seekBar.setProgress(0);
        currentTimeView.setText("");
        durationView.setText("");
        preparingView.setVisibility(View.VISIBLE);
    }

    private void startProgressTask() {
        if (progressTask != null) {
            stopProgressTask();
        }
        progressTask = new CancelableRunnable(new CancelableRunnable.Action() {
            @Override
            public void run() {
                if (mediaController.isConnected()) {
                    currentPositionMs = mediaController.getController().c().f();
                    if (TimeFormatter.getHours(durationMs).equals("00")) {
                        currentTimeView.setText(String.format("%s:%s", TimeFormatter.getMinutes(currentPositionMs), TimeFormatter.getSeconds(currentPositionMs)));
                    } else {
                        currentTimeView.setText(String.format("%s:%s:%s", TimeFormatter.getHours(currentPositionMs), TimeFormatter.getMinutes(currentPositionMs), TimeFormatter.getSeconds(currentPositionMs)));
                    }
                    seekBar.setProgress((int) (currentPositionMs * 10000 / durationMs));
                    seekBar.postDelayed(progressTask, 100);
                }
            }
        });
    }

    private void startRotation() {
        if (rotateAnimator == null) {
            rotateAnimator = ObjectAnimator.ofFloat(logoView, "rotation", 360f, 0f);
            rotateAnimator.setDuration(4128);
            rotateAnimator.setRepeatCount(-1);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.start();
        } else {
            rotateAnimator.resume();
        }
        rotateAnimator.resume();
    }

    private void pauseRotation() {
        if (rotateAnimator != null) {
            rotateAnimator.pause();
        }
    }

    private void loadBackgroundImage() {
        if (!imageUrl.isEmpty()) {
            com.squareup.picasso.s request = Picasso.h()
                    .m(imageUrl);
            request.d();
            request.f(backgroundView);
        }
    }

    @Override
    public void H0() {
        super.H0();
        ELer.getInstance().setCurrentFragment(this);
    }

    @Override
    public void M0() {
        super.M0();
        ELer.getInstance().setCurrentFragment(this);
        AdLoader.showAd(context, adPlaceholder);
    }

    @Override
    public void O0() {
        super.O0();
        mediaController.connect();
    }

    @Override
    public void P0() {
        super.P0();
        mediaController.disconnect();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
        visualizer.c();
    }

    @Override
    public void o0(Context context) {
        super.o0(context);
        this.context = context;
        handler = new Handler();
        lesson = y().getParcelable("class");
        imageUrl = y().getString("lesson_img_url");
        mediaController = new AudioMediaController(this.context);
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_detail_audio, container, false);
        bindViews(view);
        adPlaceholder = view.findViewById(R.id.fl_adplaceholder);
        return view;
    }

    private class AudioMediaController extends MediaBrowserHelper {

        @Override
        protected void prepareSession(MediaControllerCompat controllerCompat) {
            MediaMetadataCompat currentMediaMetadata = controllerCompat.b();
            if (currentMediaMetadata != null && lesson.getAudioPath().equals(currentMediaMetadata.h("CUSTOM_METADATA_KEY_AUDIO_PATH"))) {
                //Audio is already in the session. No need to init remote
                controllerCompat.d().c("0", null);
            } else {
                TreeMap<String, Bitmap> bitmapMap = new TreeMap<>();
                ArrayList<PlaylistItem> checkList = new ArrayList<>();
                checkList.add(new PlaylistItem(
                        MediaIdHelper.createMediaId(lesson),
                        "CLASS_AUDIO",
                        lesson.getTitle(), imageUrl,
                        lesson.getAudioPath()));

                AudioPlayerManager.loadArtwork(context, imageUrl, bitmap -> {
                    bitmapMap.put("0", bitmap);
                    //The bitmap may arrive after the user has left this screen, so check again.
                    if (AudioPlayerManager.getCurrentScreen() == 9) {
                        AudioPlayerManager.setArtworks(bitmapMap);
                    }
                });

                AudioPlayerManager.setPlaylist(context, checkList, 9);
                AudioPlayerManager.setArtworks(bitmapMap);

                controllerCompat.g("COMMAND_CLEAR_SESSION_METADATA", null, null);
                controllerCompat.d().c("0", null);
            }
        }

        private AudioMediaController(Context context) {
            super(context, AudioPlayerService.class, new MediaSessionCallback());
        }
    }

    private class MediaSessionCallback extends MediaControllerCompat.a {

        @Override
        public void d(MediaMetadataCompat metadata) {
            if (metadata != null && AudioPlayerManager.getCurrentScreen() == 9) {
                resetPlayerUi();
                pendingMetadataLoad = true;
                loadBackgroundImage();
            }
        }

        @Override
        public void e(PlaybackStateCompat state) {
            if (state != null && AudioPlayerManager.getCurrentScreen() == 9) {
                if (state.g() == PlaybackStateCompat.STATE_PLAYING) {
                    if (pendingMetadataLoad) {
                        if (mediaController.getController().b().f(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                            setupDuration();
                            pendingMetadataLoad = false;
                        }
                    }
                    playButton.setImageResource(R.drawable.ic_pause);
                    if (AudioPlayerManager.getAudioSessionId() != -1) {
                        if (!visualizerAttached) {
                            if (hasRecordPermission()) {
                                if (PlayerPreferences.isVisualizerEnabled(context)) {
                                    visualizerAttached = true;
                                    visualizer.setAudioSessionId(AudioPlayerManager.getAudioSessionId());
                                }
                            }
                        }
                    }
                    startRotation();
                } else if (state.g() == PlaybackStateCompat.STATE_PAUSED) {
                    playButton.setImageResource(R.drawable.ic_play);
                    pauseRotation();
                } else if (state.g() == PlaybackStateCompat.STATE_STOPPED) {
                    resetPlayerUi();
                    pauseRotation();
                }
            }
        }

        @Override
        public void i() {
            e(null);
        }
    }
}
