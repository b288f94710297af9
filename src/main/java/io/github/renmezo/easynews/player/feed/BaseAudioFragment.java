/*
 * Drives a full-screen player for one feed item's audio by talking to a background media session
 * through an AudioPlayerController built in onAttach. onStart connects, and the controller's
 * onConnected hands off to the subclass's onMediaConnected. From then on, MediaCallback reacts to
 * session metadata and playback-state changes by resetting or starting the progress display,
 * swapping the play/pause icon, spinning the logo and attaching the visualizer. The seek bar, skip
 * buttons and play button send transport commands back to the session, though play and pause only
 * act while isCurrentAudio reports this fragment's audio. onStop and onDestroy tear down the
 * animation, visualizer and connection.
 */
package io.github.renmezo.easynews.player.feed;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.gauravk.audiovisualizer.visualizer.CircleLineVisualizer;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.api.message.TimeFormat;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.dialog.CancelableRunnable;
import io.github.renmezo.easynews.dialog2.PlayerSettingsDialog;

abstract class BaseAudioFragment extends Fragment {
    protected Context context;
    ImageButton popupMenuButton;
    // UI Views
    protected ImageButton playerSettingButton;
    protected ImageView backgroundImage;
    private ImageView elerLogo;
    private TextView currentTimeText;
    private TextView durationText;
    private SeekBar seekBar;
    protected SpinKitView loadingView;
    private FloatingActionButton playButton;
    private ImageView goBackButton;
    private ImageView goAheadButton;
    protected TextView titleText;
    protected Toolbar toolbar;
    CircleLineVisualizer visualizer;
    /**
     * Read from the "feed" argument in onAttach; bindViews reads its title, so attach must come
     * before view creation. RemoteAudioFragment replaces it after a fetch.
     */
    protected FeedItem feed;
    // -----------------------------------------------------------------------
    // Variables
    private ObjectAnimator rotationAnimator;
    private Handler handler;
    private CancelableRunnable progressTask;
    /**
     * Position and length in milliseconds as reported by the session. Duration stays 0 until
     * startPlayback reads it from metadata, and both the seek and skip handlers scale with these
     * values.
     */
    private long currentPosition;
    private long duration;
    private FrameLayout adPlaceholder;
    protected AudioPlayerController mediaController;

    /**
     * Set once the visualizer has been given the session id, so onResume, the playback callback
     * and PlayerSettingListener don't attach it twice. It is cleared when the visualizer is
     * released in onStop or by the settings dialog.
     */
    boolean visualizerAttached = false;
    /**
     * Set when new metadata for this audio arrives and cleared after startPlayback runs, so
     * duration and progress are set up once per track, on the first playing state whose metadata
     * carries a positive duration.
     */
    private boolean pendingMetadata = false;

    abstract void loadCoverImage();

    /**
     * Whether the audio currently loaded in the media session is this fragment's audio.
     */
    abstract boolean isCurrentAudio();

    /**
     * Called when the media controller is connected.
     */
    abstract void onMediaConnected();

    /**
     * Looks up every view in the inflated layout and wires its listeners; the listeners read
     * mediaController, duration and currentPosition at click time, not at bind time.
     */
    private void bindViews(View root) {
        toolbar = root.findViewById(R.id.toolbar);
        popupMenuButton = root.findViewById(R.id.popupMenu);
        setupToolbar();

        backgroundImage = root.findViewById(R.id.background);

        elerLogo = root.findViewById(R.id.eler_logo);
        visualizer = root.findViewById(R.id.blob);
        visualizer.setDrawLine(true);

        loadingView = root.findViewById(R.id.spin_kit);

        playerSettingButton = root.findViewById(R.id.player_setting_button);
        playerSettingButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The listener reaches back into this fragment's controller, context and
                // visualizer when the dialog's settings change.
                PlayerSettingsDialog.newInstance(new PlayerSettingListener(this)).show(fm, "dialogfragment_player_setting");
            }
        });

        seekBar = root.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar runs from 0 to 10000 (set in startPlayback), so progress maps to a
                // fraction of the duration: with a 200000 ms track, progress 2500 seeks to 2500 *
                // 200000 / 10000 = 50000 ms. The long cast keeps the product out of int range, and
                // only user drags seek, so the progress task's own updates don't turn into seeks.
                if (fromUser && mediaController.isConnected() && mediaController.getMediaController().getMetadata() != null) {
                    mediaController.getMediaController().getTransportControls().seekTo((int) ((long) progress * duration / 10000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        currentTimeText = root.findViewById(R.id.voice_current_time);
        durationText = root.findViewById(R.id.voice_duration);

        titleText = root.findViewById(R.id.title);
        titleText.setText(feed.getTitle());
        playButton = root.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A quick 10% pulse on both axes, 111 ms out and 111 ms back, as tap feedback; it
                // runs even when the controller is not connected.
                final AnimatorSet animatorSet = new AnimatorSet();

                ObjectAnimator animatorX = ObjectAnimator.ofFloat(playButton, "scaleX", 1f, 1.1f).setDuration(111);
                animatorX.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorX.setRepeatCount(1);
                animatorX.setRepeatMode(ObjectAnimator.REVERSE);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(playButton, "scaleY", 1f, 1.1f).setDuration(111);
                animatorY.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorY.setRepeatCount(1);
                animatorY.setRepeatMode(ObjectAnimator.REVERSE);
                animatorSet.playTogether(animatorX, animatorY);
                animatorSet.start();
                // The toggle follows the controller's playing flag; play and pause themselves do
                // nothing unless this fragment's audio is the one loaded.
                if (mediaController.isConnected()) {
                    if (mediaController.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }
            }
        });

        goBackButton = root.findViewById(R.id.go_back);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaController.isConnected()) {
                    // The step comes from the player preferences and the target is clamped at 0,
                    // so at 3000 ms with a 10000 ms step the seek goes to 0.
                    int step = PlayerChecks.getSkip(context);
                    mediaController.getMediaController().getTransportControls().seekTo(Math.max(currentPosition - step, 0));
                }
            }
        });
        goAheadButton = root.findViewById(R.id.go_ahead);
        goAheadButton.setOnClickListener(v -> {
            if (mediaController.isConnected()) {
                int step = PlayerChecks.getSkip(context);
                // Clamped to duration, which is 0 before startPlayback has run, so a skip forward
                // before then seeks to 0.
                mediaController.getMediaController().getTransportControls().seekTo(Math.min(currentPosition + step, duration));
            }
        });  // End listeners
    }

    void setupToolbar() {
        // The host must be an AppCompatActivity for this cast; with no activity attached the
        // toolbar is left as is.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binding right after inflation relies on feed and context having been set in onAttach.
        View root = inflater.inflate(R.layout.fragment_feed_audio, container, false);

        bindViews(root);

        adPlaceholder = root.findViewById(R.id.fl_adplaceholder);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once the session answers, this leads to onConnected and then the subclass's
        // onMediaConnected, which starts playback.
        mediaController.connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        ELer.getInstance().setCurrentFragment(this);
        // Runs on every resume, so the banner is requested again each time the screen returns.
        AdLoader.showBannerAd(context, adPlaceholder);

        // When returning to a screen whose audio is still playing, this restarts the logo spin and
        // re-attaches the visualizer that onStop released. Attaching needs a session id other than
        // -1, the RECORD_AUDIO permission and the visualization preference.
        if (isCurrentAudio() && mediaController.isPlaying()) {
            startRotation();
            if (!visualizerAttached && PlaybackManager.getAudioSessionId() != -1 && hasRecordPermission() && PlayerChecks.isVisualization(context)) {
                visualizerAttached = true;
                visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
            }
        }
    }

    @Override
    public void onDestroy() {
        // Playback is stopped only when the session holds this fragment's audio, so other audio
        // keeps running; the disconnect happens either way.
        if (isCurrentAudio()) {
            stopIfCurrent();
        }
        mediaController.disconnect();

        super.onDestroy();
    }

    @Override
    public void onStop() {
        // The animator is dropped, not just paused, so startRotation builds a fresh one next time.
        // The visualizer is released and the flag cleared so onResume can attach it again.
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
        visualizer.release();
        visualizerAttached = false;
        super.onStop();
    }

    public void stopIfCurrent() {
        if (isCurrentAudio()) {
            // Stop goes through the session, so the callback then resets progress and pauses the
            // spin.
            mediaController.getMediaController().getTransportControls().stop();
        }
    }

    final boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void stopProgressTask() {
        // Does nothing before any task has been created; otherwise the task is cancelled and its
        // pending post is removed from the handler queue.
        if (progressTask != null) {
            progressTask.cancel();
            handler.removeCallbacks(progressTask);
        }
    }

    private void play() {
        if (isCurrentAudio()) {
            mediaController.getMediaController().getTransportControls().play();
        }
    }

    private void pause() {
        if (isCurrentAudio()) {
            mediaController.getMediaController().getTransportControls().pause();
        }
    }

    final void requestRecordPermission() {
        // The context must be a ComponentActivity for this cast; the result goes to that activity
        // under this request code.
        ActivityCompat.requestPermissions((androidx.core.app.ComponentActivity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 2829);
    }

    private void resetProgress() {
        // Puts the progress area back to its waiting look: no more ticks, bar at 0, empty time
        // labels, and the loading spinner shown until startPlayback hides it.
        stopProgressTask();

        seekBar.setProgress(0);
        currentTimeText.setText("");
        durationText.setText("");
        loadingView.setVisibility(View.VISIBLE);
    }

    private void startProgressTask() {
        if (progressTask != null)
            stopProgressTask();

        // Any earlier task was stopped above. The task is only created here, and startPlayback
        // posts its first run.
        progressTask = new CancelableRunnable(new CancelableRunnable.Action() {
            @Override
            public void run() {
                // Each tick reads the session position and writes it as mm:ss, or as hh:mm:ss when
                // the duration's hour field is not "00". It then moves the bar and reposts itself
                // 100 ms later; once the controller is disconnected, the task stops rescheduling.
                if (mediaController.isConnected()) {
                    currentPosition = mediaController.getMediaController().getPlaybackState().getPosition();

                    if (TimeFormat.formatHours(duration).equals("00"))
                        currentTimeText.setText(String.format("%s:%s", TimeFormat.formatMinutes(currentPosition), TimeFormat.formatSeconds(currentPosition)));
                    else
                        currentTimeText.setText(String.format("%s:%s:%s", TimeFormat.formatHours(currentPosition), TimeFormat.formatMinutes(currentPosition), TimeFormat.formatSeconds(currentPosition)));

                    // Scaled to the 0..10000 bar: 50000 ms of a 200000 ms track gives 2500.
                    seekBar.setProgress((int) (currentPosition * 10000 / duration));
                    seekBar.postDelayed(progressTask, 100);
                }
            }
        });
    }

    private void startRotation() {
        // The first call builds an endless, linear spin of the logo, one turn every 4128 ms from
        // 360 to 0 degrees. Later calls resume the animator that stopRotation paused.
        if (rotationAnimator == null) {
            rotationAnimator = ObjectAnimator.ofFloat(elerLogo, "rotation", 360F, 0F);
            rotationAnimator.setDuration(4128);
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.start();
        } else {
            rotationAnimator.resume();
        }

        rotationAnimator.resume();
    }

    private void stopRotation() {
        if (rotationAnimator != null)
            rotationAnimator.pause();
    }

    private void startPlayback() {
        // Needs a connected controller with metadata; otherwise nothing is set up and the spinner
        // stays visible.
        if (!mediaController.isConnected() || mediaController.getMediaController().getMetadata() == null) {
            return;
        }

        currentPosition = mediaController.getMediaController().getPlaybackState().getPosition();
        // Duration is the session metadata value in milliseconds. The callback only gets here once
        // that value is positive, and the progress ratio divides by it.
        duration = mediaController.getMediaController().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

        // Fixed resolution of 10000 steps whatever the track length; seeking and progress both
        // scale through it.
        seekBar.setMax(10000);
        loadingView.setVisibility(View.INVISIBLE);

        // This uses the same hour test as the progress task, so the current time starts at 00:00
        // or 00:00:00 to match the duration's format.
        if (TimeFormat.formatHours(duration).equals("00")) {
            durationText.setText(String.format("%s:%s", TimeFormat.formatMinutes(duration), TimeFormat.formatSeconds(duration)));
            currentTimeText.setText("00:00");
        } else {
            durationText.setText(String.format("%s:%s:%s", TimeFormat.formatHours(duration), TimeFormat.formatMinutes(duration), TimeFormat.formatSeconds(duration)));
            currentTimeText.setText("00:00:00");
        }

        startProgressTask();
        // The first tick goes through the fragment's handler; each later tick reposts itself.
        handler.postDelayed(progressTask, 100);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context, handler, feed and controller are all set here, before onCreateView and onStart
        // use them; subclasses call super first and can then read feed.
        this.context = context;
        handler = new Handler();
        // Expects the "feed" parcelable that the subclasses' newInstance methods put into the
        // arguments.
        feed = getArguments().getParcelable("feed");
        mediaController = new PlayerController(this.context);
    }

    /**
     * Session callback passed to the controller; it runs the whole UI reaction to track and state
     * changes.
     */
    class MediaCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Metadata for audio that isn't this fragment's is ignored. For a new track of ours,
            // progress is cleared, the track is marked pending so the next playing state sets up
            // duration, and the cover is loaded.
            if (metadata != null && isCurrentAudio()) {
                resetProgress();
                pendingMetadata = true;
                loadCoverImage();
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Only reacts while the playlist type is 4, the type both subclasses pass to
            // setPlaylist, so state changes for other kinds of playlists leave this screen alone.
            if (state != null && PlaybackManager.getPlaylistType() == 4) {
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    // Progress is set up once per track, and only when the duration is known to be
                    // positive.
                    if (pendingMetadata && mediaController.getMediaController().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                        startPlayback();
                        pendingMetadata = false;
                    }

                    playButton.setImageResource(R.drawable.ic_pause);

                    if (PlaybackManager.getAudioSessionId() != -1) {
                        // Only set visualizer when audio playing.
                        if (!visualizerAttached && hasRecordPermission() && PlayerChecks.isVisualization(context)) {
                            visualizerAttached = true;
                            visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                        }
                    }

                    startRotation();
                } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    // Pausing keeps the progress display as it is; only the icon changes and the
                    // spin pauses.
                    playButton.setImageResource(R.drawable.ic_play);
                    stopRotation();
                } else if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    // Stopping clears the progress area and shows the spinner again; the play
                    // button icon is not changed here.
                    resetProgress();
                    stopRotation();
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }
    }

    /**
     * Binds the controller to AudioPlayerService with this fragment's MediaCallback and forwards
     * the connection to the subclass hook.
     */
    private class PlayerController extends AudioPlayerController {

        private PlayerController(Context context) {
            super(context, AudioPlayerService.class, new MediaCallback());
        }

        @Override
        protected void onConnected(MediaControllerCompat controller) {
            onMediaConnected();
        }
    }
}
