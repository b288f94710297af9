/*
 * Abstract bottom-sheet base for an audio player screen. It wires the shared controls (play/pause,
 * seek bar, skip back and forward, previous and next, settings, close) to an
 * AudioPlayerController's media controller and manages the timer and animations around them. The
 * class never assigns mediaPlayer or progressTask, so a subclass must set them and call bindViews
 * on its root view before onStart and onResume use those fields. Lifecycle drives the connection:
 * onAttach records the context and creates the Handler, onStart connects, and onStop stops
 * progress updates, the disc animation and the visualizer, then disconnects. setupPlayback reads
 * position and duration once metadata exists and schedules the progress task.
 */
package io.github.renmezo.easynews.dialog;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gauravk.audiovisualizer.visualizer.CircleLineVisualizer;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.dialog2.PlayerSettingsDialog;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.api.message.TimeFormat;

public abstract class AudioPlayerSheet extends BottomSheetDialogFragment {

    /**
     * Supplied by a subclass; each control handler here checks isConnected before touching its
     * media controller.
     */
    protected AudioPlayerController mediaPlayer;

    protected Context context;

    /**
     * Milliseconds, as seekTo expects; set in setupPlayback and read by the skip buttons and the
     * seek-bar mapping.
     */
    protected long currentPosition, duration;

    protected FloatingActionButton playButton;
    protected ImageButton closeButton, settingsButton;
    protected SeekBar seekBar;
    protected TextView currentTimeView, titleView, transcriptView;
    private TextView durationView;

    protected ImageView backgroundView, logoView;
    private ImageView backButton, forwardButton;
    protected ImageView previousButton, nextButton;

    protected MaterialCardView transcriptContainer;

    protected CircleLineVisualizer visualizer;
    protected SpinKitView loadingSpinner;

    protected FrameLayout adPlaceholder;

    /**
     * Created in onAttach on the attaching thread's looper; it posts progressTask and removes it
     * again.
     */
    private Handler handler;
    protected ObjectAnimator discRotator;

    protected CancelableRunnable progressTask;

    protected boolean permissionRequested = false;

    /**
     * The result arrives at the activity's permission callback with request code 2829; the context
     * must be an androidx ComponentActivity for the cast to succeed.
     */
    final void requestRecordPermission() {
        ActivityCompat.requestPermissions((androidx.core.app.ComponentActivity) context
                , new String[]{Manifest.permission.RECORD_AUDIO}, 2829);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adPlaceholder is set in bindViews, so views must be bound before the fragment resumes.
        AdLoader.showBannerAd(getContext(), adPlaceholder);
    }

    @Override
    public void onStart() {
        super.onStart();

        mediaPlayer.connect();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Progress stops first. The animator is then nulled so the next startDiscRotation builds a
        // fresh one, and permissionRequested is reset so a later start may ask again.
        cancelProgressUpdates();

        if (discRotator != null) {
            discRotator.cancel();
            discRotator = null;
        }

        visualizer.release();
        permissionRequested = false;

        mediaPlayer.disconnect();
    }

    protected void bindViews(View root) {
        backgroundView = (ImageView) root.findViewById(R.id.background);

        titleView = (TextView) root.findViewById(R.id.title);
        closeButton = (ImageButton) root.findViewById(R.id.close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        logoView = (ImageView) root.findViewById(R.id.eler_logo);

        visualizer = (CircleLineVisualizer) root.findViewById(R.id.blob);
        visualizer.setDrawLine(true);

        settingsButton = (ImageButton) root.findViewById(R.id.player_setting_button);
        settingsButton.setOnClickListener((v) -> {
            if (getActivity() != null) {
                androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();

                PlayerSettingsDialog settingsDialog = PlayerSettingsDialog
                        .newInstance(new PlayerControlListener(this));

                settingsDialog.show(fm, "dialogfragment_player_setting");
            }
        });

        transcriptContainer = (MaterialCardView) root.findViewById(R.id.transcript_container);
        transcriptView = (TextView) root.findViewById(R.id.transcript);

        loadingSpinner = (SpinKitView) root.findViewById(R.id.spin_kit);

        seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, because programmatic setProgress calls also fire this
                // callback and must not move playback. Progress runs from 0 to 10000 and is mapped
                // in long arithmetic: with a duration of 200,000 ms, progress 2,500 seeks to
                // 50,000 ms.
                if (fromUser) {
                    // seek
                    if (mediaPlayer.isConnected() && mediaPlayer.getMediaController().getMetadata() != null)
                        mediaPlayer.getMediaController().getTransportControls().seekTo((int) (progress * duration / 10000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        currentTimeView = (TextView) root.findViewById(R.id.voice_current_time);
        durationView = (TextView) root.findViewById(R.id.voice_duration);

        playButton = (FloatingActionButton) root.findViewById(R.id.play);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pulse feedback: each axis scales from 1 to 1.1 over 111 ms and reverses once, so
                // the button is back to normal size after 222 ms. The toggle below runs at once,
                // not after the animation.
                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator xAnimator = ObjectAnimator
                        .ofFloat(playButton, "scaleX", 1F, 1.1F).setDuration(111);
                xAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                xAnimator.setRepeatCount(1);
                xAnimator.setRepeatMode(ValueAnimator.REVERSE);

                ObjectAnimator yAnimator = ObjectAnimator
                        .ofFloat(playButton, "scaleY", 1F, 1.1F).setDuration(111);
                yAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                yAnimator.setRepeatCount(1);
                yAnimator.setRepeatMode(ValueAnimator.REVERSE);

                animatorSet.playTogether(xAnimator, yAnimator);
                animatorSet.start();

                if (mediaPlayer.isConnected()) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }

            }
        });

        backButton = (ImageView) root.findViewById(R.id.go_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer.isConnected()) {
                    // The skip distance is read on every tap, so a settings change applies at
                    // once, and it is treated as milliseconds. The target is clamped at 0, e.g. at
                    // 3,000 ms with a 5,000 ms skip it seeks to 0. It uses the cached
                    // currentPosition, so it is only as fresh as that field's last assignment.
                    int repeatTime = PlayerChecks.getSkip(context);
                    mediaPlayer.getMediaController().getTransportControls().seekTo(Math.max(currentPosition - repeatTime, 0));
                }
            }
        });

        forwardButton = (ImageView) root.findViewById(R.id.go_ahead);

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer.isConnected()) {
                    // Forward skips are clamped to duration, so 195,000 + 10,000 on a 200,000 ms
                    // track lands on 200,000.
                    int repeatTime = PlayerChecks.getSkip(context);
                    MediaControllerCompat.TransportControls controls = mediaPlayer.getMediaController().getTransportControls();
                    controls.seekTo(Math.min(currentPosition + repeatTime, duration));
                }
            }
        });

        nextButton = (ImageView) root.findViewById(R.id.next);
        nextButton.setOnClickListener((v) -> {
            if (mediaPlayer.isConnected()) {
                mediaPlayer.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
                mediaPlayer.getMediaController().getTransportControls().skipToNext();
            }

        });

        previousButton = (ImageView) root.findViewById(R.id.previous);
        previousButton.setOnClickListener((v) -> {
            if (mediaPlayer.isConnected()) {
                mediaPlayer.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
                mediaPlayer.getMediaController().getTransportControls().skipToPrevious();
            }

        });

        adPlaceholder = (FrameLayout) root.findViewById(R.id.fl_adplaceholder);

    }

    protected boolean hasRecordPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sets the cancel flag and also removes any pending post: removeCallbacks drops runs still
     * waiting in the queue, and the flag stops any run that executes anyway. Does nothing while
     * progressTask is null.
     */
    protected void cancelProgressUpdates() {
        if (progressTask != null) {
            progressTask.cancel();
            handler.removeCallbacks(progressTask);
        }
    }

    protected void pausePlayback() {
        if (mediaPlayer.isConnected()) {
            mediaPlayer.getMediaController().getTransportControls().pause();
        }
    }

    public void startPlayback() {
        if (mediaPlayer.isConnected()) {
            mediaPlayer.getMediaController().getTransportControls().play();
        }
    }

    /**
     * The spinner stays visible until setupPlayback hides it once metadata is available.
     */
    protected void resetPlaybackUi() {
        cancelProgressUpdates();

        seekBar.setProgress(0);
        currentTimeView.setText(""); // clear
        durationView.setText(""); // clear

        loadingSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        handler = new Handler();
    }

    protected void cancelProgressIfRunning() {
        if (progressTask != null) {
            cancelProgressUpdates();
        }
    }

    protected void startDiscRotation() {
        if (discRotator == null) {
            // One turn runs from 360 to 0 degrees every 4,128 ms and repeats forever, with a
            // linear interpolator so the speed is constant. An existing animator is resumed rather
            // than rebuilt, so the logo keeps its angle.
            discRotator = ObjectAnimator.ofFloat(logoView, "rotation", 360F, 0F);
            discRotator.setDuration(4128);
            discRotator.setRepeatCount(ValueAnimator.INFINITE);
            discRotator.setInterpolator(new LinearInterpolator());
            discRotator.start();
        } else {
            discRotator.resume();
        }
        discRotator.resume();
    }

    protected void pauseDiscRotation() {
        if (discRotator != null) {
            discRotator.pause();
        }
    }

    protected void setupPlayback() {
        // Without a connection or metadata nothing is touched, and the spinner set by
        // resetPlaybackUi stays visible.
        if (mediaPlayer.isConnected() && mediaPlayer.getMediaController().getMetadata() != null) {
            currentPosition = mediaPlayer.getMediaController().getPlaybackState().getPosition();
            duration = mediaPlayer.getMediaController().getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

            // 10,000 steps give the seek bar fine resolution regardless of track length and match
            // the progress-to-milliseconds mapping in the seek listener.
            seekBar.setMax(10000);
            loadingSpinner.setVisibility(View.INVISIBLE);

            // When the hours part is "00", both labels use minutes:seconds, otherwise
            // hours:minutes:seconds, so the current time starts in the same shape as the duration.
            if (TimeFormat.formatHours(duration).equals("00")) {
                durationView.setText(String.format("%s:%s", TimeFormat.formatMinutes(duration), TimeFormat.formatSeconds(duration)));
                currentTimeView.setText("00:00");
            } else {
                durationView.setText(String.format("%s:%s:%s", TimeFormat.formatHours(duration), TimeFormat.formatMinutes(duration), TimeFormat.formatSeconds(duration)));
                currentTimeView.setText("00:00:00");
            }

            // Any earlier run is cancelled first so only one progress loop is scheduled; the new
            // post fires after 100 ms.
            cancelProgressIfRunning();
            // run progress runnable
            handler.postDelayed(progressTask, 100L);
        }
    }

}
