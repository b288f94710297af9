/*
 * Shows the player screen for one lesson's audio and drives it through a media session hosted by
 * AudioPlayerService. onAttach reads the lesson and image URL, and onStart and onStop connect and
 * disconnect the controller. On connect, the nested controller either resumes the audio already in
 * the session or installs a one-item playlist of type 9. The nested session callback then drives
 * the UI: metadata changes reset the screen, and the first playing state with a positive duration
 * starts the 100 ms progress loop. The seek bar works on a fixed 0..10000 scale against
 * durationMs, and the skip buttons use the last polled currentPositionMs.
 */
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gauravk.audiovisualizer.visualizer.CircleLineVisualizer;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.audio.AudioPathResolver;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.lessonfavorite.ClassItem;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.api.message.TimeFormat;
import io.github.renmezo.easynews.dialog.CancelableRunnable;
import io.github.renmezo.easynews.dialog2.PlayerSettingsDialog;
import io.github.renmezo.easynews.services.AudioPlayerService;

import java.util.ArrayList;
import java.util.TreeMap;

public class AudioPlayerFragment extends Fragment {
    public static final String TAG = AudioPlayerFragment.class.getSimpleName();
    /**
     * Created in onAttach; PlayerSettingsListener reads it directly, which is why it is
     * package-visible.
     */
    AudioPlayerController mediaController;
    Context context;
    /**
     * Set when an audio session id is handed to the visualizer, so it is attached at most once
     * until onStop or the settings toggle clears it.
     */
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
    /**
     * Last position read from the session by setupDuration or the progress task; the skip buttons
     * seek relative to this cached value, not a fresh read.
     */
    private long currentPositionMs;
    private long durationMs;
    private CancelableRunnable progressTask;
    private ClassItem lesson;
    private String imageUrl;
    /**
     * Raised on each metadata change and cleared once setupDuration has run, so the duration and
     * progress loop are set up once per track.
     */
    private boolean pendingMetadataLoad = false;
    private FrameLayout adPlaceholder;

    /**
     * Only called from the playing-state callback after it saw a positive duration, so the later
     * divisions by durationMs do not divide by zero.
     */
    private void setupDuration() {
        if (!mediaController.isConnected()) {
            return;
        }

        if (mediaController.getMediaController().getMetadata() == null) {
            return;
        }

        currentPositionMs = mediaController.getMediaController().getPlaybackState().getPosition();
        durationMs = mediaController.getMediaController().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        // The seek bar uses a fixed resolution of 10000 steps rather than milliseconds, so long
        // tracks still fit in an int.
        seekBar.setMax(10000);
        preparingView.setVisibility(View.INVISIBLE);
        // The hour part decides both formats, and the current-time view is reset to zeros in the
        // same shape so the progress task's output matches.
        if (!TimeFormat.formatHours(durationMs).equals("00")) {
            //In case of really long audio (longer than an hour)
            durationView.setText(String.format("%s:%s:%s", TimeFormat.formatHours(durationMs), TimeFormat.formatMinutes(durationMs), TimeFormat.formatSeconds(durationMs)));
            currentTimeView.setText("00:00:00");
        } else {
            durationView.setText(String.format("%s:%s", TimeFormat.formatMinutes(durationMs), TimeFormat.formatSeconds(durationMs)));
            currentTimeView.setText("00:00");
        }

        // Builds a fresh runnable and posts its first run after 100 ms; from then on the runnable
        // reschedules itself.
        startProgressTask();
        handler.postDelayed(progressTask, 100);
    }

    /**
     * Runs from onCreateView, after onAttach has set lesson and mediaController, which the title
     * text and the listeners below rely on.
     */
    private void bindViews(View view) {
        backgroundView = view.findViewById(R.id.background);
        logoView = view.findViewById(R.id.eler_logo);
        visualizer = view.findViewById(R.id.blob);
        visualizer.setDrawLine(true);
        settingsButton = view.findViewById(R.id.player_setting_button);
        settingsButton.setOnClickListener(clickedView -> {
            if (getActivity() != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                PlayerSettingsDialog.newInstance(new PlayerSettingsListener(this)).show(fragmentManager, "dialogfragment_player_setting");
            }
        });
        preparingView = view.findViewById(R.id.preparing_pb);
        seekBar = view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaController.isConnected()) {
                    if (mediaController.getMediaController().getMetadata() == null) {
                        return;
                    }
                    // Maps the 0..10000 scale back to milliseconds; for example, progress 2500 on
                    // a 200000 ms track seeks to 2500 * 200000 / 10000 = 50000 ms. The product is
                    // computed in long because durationMs is long.
                    mediaController.getMediaController().getTransportControls().seekTo((int) (progress * durationMs / 10000));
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
                // Scales the button up by 10% and back (one repeat in reverse), about 222 ms in
                // total, with X and Y played together.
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

                // The icon is not changed here; it is updated when the session reports the new
                // playback state.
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
                    int seek = PlayerChecks.getSkip(context);
                    // Clamped at zero: at 3000 ms with a 5000 ms skip, it seeks to max(-2000, 0) =
                    // 0.
                    mediaController.getMediaController().getTransportControls().seekTo(Math.max(currentPositionMs - seek, 0L));
                }
            }
        });
        goAheadButton = view.findViewById(R.id.go_ahead);
        goAheadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaController.isConnected()) {
                    int seek = PlayerChecks.getSkip(context);
                    // Clamped to the track length, so a skip near the end lands exactly on
                    // durationMs.
                    mediaController.getMediaController().getTransportControls().seekTo(Math.min(currentPositionMs + seek, durationMs));
                }
            }
        });
    }

    /**
     * Attaching the visualizer is gated on this permission, both here and in
     * PlayerSettingsListener.
     */
    final boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void stopProgressTask() {
        if (progressTask != null) {
            progressTask.cancel();
            handler.removeCallbacks(progressTask);
        }
    }

    /**
     * The arguments bundle is the only way lesson and imageUrl reach the fragment; onAttach reads
     * both keys without a null check.
     */
    public static AudioPlayerFragment newInstance(ClassItem lesson, String imageUrl) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("class", lesson);
        arg.putString("lesson_img_url", imageUrl);
        fragment.setArguments(arg);
        return fragment;
    }

    private void pausePlayback() {
        if (mediaController.isConnected()) {
            mediaController.getMediaController().getTransportControls().pause();
        }
    }

    private void resumePlayback() {
        if (mediaController.isConnected()) {
            mediaController.getMediaController().getTransportControls().play();
        }
    }

    final void requestRecordPermission() {
        // Assumes the attached context is a ComponentActivity, so the permission result is
        // delivered to the activity.
        ActivityCompat.requestPermissions((androidx.core.app.ComponentActivity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 2829);
    }

    /**
     * Puts the screen back in its waiting state: updates stop, the times are blanked and the
     * preparing view shows until setupDuration hides it again.
     */
    private void resetPlayerUi() {
        stopProgressTask();
        seekBar.setProgress(0);
        currentTimeView.setText("");
        durationView.setText("");
        preparingView.setVisibility(View.VISIBLE);
    }

    private void startProgressTask() {
        // Any earlier runnable is cancelled first, so two update loops never run at once.
        if (progressTask != null) {
            stopProgressTask();
        }
        progressTask = new CancelableRunnable(new CancelableRunnable.Action() {
            @Override
            public void run() {
                if (mediaController.isConnected()) {
                    currentPositionMs = mediaController.getMediaController().getPlaybackState().getPosition();
                    if (TimeFormat.formatHours(durationMs).equals("00")) {
                        currentTimeView.setText(String.format("%s:%s", TimeFormat.formatMinutes(currentPositionMs), TimeFormat.formatSeconds(currentPositionMs)));
                    } else {
                        currentTimeView.setText(String.format("%s:%s:%s", TimeFormat.formatHours(currentPositionMs), TimeFormat.formatMinutes(currentPositionMs), TimeFormat.formatSeconds(currentPositionMs)));
                    }
                    // Inverse of the seek mapping: 50000 ms of 200000 ms gives 50000 * 10000 /
                    // 200000 = 2500.
                    seekBar.setProgress((int) (currentPositionMs * 10000 / durationMs));
                    // Reposts itself only while connected, so the loop ends on its own after a
                    // disconnect.
                    seekBar.postDelayed(progressTask, 100);
                }
            }
        });
    }

    private void startRotation() {
        if (rotateAnimator == null) {
            // Spins the logo from 360° down to 0° every 4128 ms, and repeat count -1 loops it
            // indefinitely. onStop nulls the animator, so the next playing state builds a new one.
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
        // An empty URL leaves the background view as it is; fit() makes Picasso scale the image to
        // the view's measured size.
        if (!imageUrl.isEmpty()) {
            com.squareup.picasso.RequestCreator request = Picasso.get()
                    .load(imageUrl);
            request.fit();
            request.into(backgroundView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment is registered as current on the ELer instance only between onResume and
        // onPause.
        ELer.getInstance().setCurrentFragment(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ELer.getInstance().setCurrentFragment(this);
        AdLoader.showBannerAd(context, adPlaceholder);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting triggers onConnected in the nested controller, which starts playback of this
        // lesson.
        mediaController.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects the session, drops the animator and frees the visualizer, and clears the
        // attach flag so the next playing state after onStart can attach it again.
        mediaController.disconnect();
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
        visualizer.release();
        visualizerAttached = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Created on the calling thread, which is the main thread for fragment callbacks, so the
        // progress task updates views on the UI thread.
        handler = new Handler();
        lesson = getArguments().getParcelable("class");
        imageUrl = getArguments().getString("lesson_img_url");
        mediaController = new AudioMediaController(this.context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_detail_audio, container, false);
        bindViews(view);
        adPlaceholder = view.findViewById(R.id.fl_adplaceholder);
        return view;
    }

    private class AudioMediaController extends AudioPlayerController {

        @Override
        protected void onConnected(MediaControllerCompat controllerCompat) {
            MediaMetadataCompat currentMediaMetadata = controllerCompat.getMetadata();
            // The session's custom audio-path entry identifies which lesson is loaded; when it
            // matches, only playback is requested and the playlist is left untouched.
            if (currentMediaMetadata != null && lesson.getAudioPath().equals(currentMediaMetadata.getString("CUSTOM_METADATA_KEY_AUDIO_PATH"))) {
                //Audio is already in the session. No need to init remote
                controllerCompat.getTransportControls().playFromMediaId("0", null);
            } else {
                // The map starts empty and is passed to setArtworks at once; the artwork callback
                // fills in key "0" when the bitmap arrives.
                TreeMap<String, Bitmap> bitmapMap = new TreeMap<>();
                ArrayList<AudioItem> checkList = new ArrayList<>();
                checkList.add(new AudioItem(
                        AudioPathResolver.getAudioId(lesson),
                        "CLASS_AUDIO",
                        lesson.getTitle(), imageUrl,
                        lesson.getAudioPath()));

                PlaybackManager.loadArtwork(context, imageUrl, bitmap -> {
                    bitmapMap.put("0", bitmap);
                    //The bitmap may arrive after the user has left this screen, so check again.
                    if (PlaybackManager.getPlaylistType() == 9) {
                        PlaybackManager.setArtworks(bitmapMap);
                    }
                });

                PlaybackManager.setPlaylist(context, checkList, 9);
                PlaybackManager.setArtworks(bitmapMap);

                // Stale metadata is cleared before playing media id "0", the only item in the new
                // list.
                controllerCompat.sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
                controllerCompat.getTransportControls().playFromMediaId("0", null);
            }
        }

        private AudioMediaController(Context context) {
            super(context, AudioPlayerService.class, new MediaSessionCallback());
        }
    }

    private class MediaSessionCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Events are ignored unless the playlist type is still 9, the type this screen
            // installs.
            if (metadata != null && PlaybackManager.getPlaylistType() == 9) {
                resetPlayerUi();
                pendingMetadataLoad = true;
                loadBackgroundImage();
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null && PlaybackManager.getPlaylistType() == 9) {
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    if (pendingMetadataLoad) {
                        // Duration setup waits for a state where the metadata reports a positive
                        // duration; until then, pendingMetadataLoad stays raised and the check
                        // runs again on the next playing state.
                        if (mediaController.getMediaController().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                            setupDuration();
                            pendingMetadataLoad = false;
                        }
                    }
                    playButton.setImageResource(R.drawable.ic_pause);
                    // The visualizer is attached only when the audio session id is not -1, it is
                    // not already attached, recording permission is granted and the visualization
                    // preference is on.
                    if (PlaybackManager.getAudioSessionId() != -1) {
                        if (!visualizerAttached) {
                            if (hasRecordPermission()) {
                                if (PlayerChecks.isVisualization(context)) {
                                    visualizerAttached = true;
                                    visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                                }
                            }
                        }
                    }
                    startRotation();
                } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    playButton.setImageResource(R.drawable.ic_play);
                    pauseRotation();
                } else if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    resetPlayerUi();
                    pauseRotation();
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            resetPlayerUi();
            playButton.setImageResource(R.drawable.ic_play);
            pauseRotation();
            // Passing null returns at the null check in onPlaybackStateChanged, so the reset above
            // decides the final UI.
            onPlaybackStateChanged(null);
        }
    }
}
