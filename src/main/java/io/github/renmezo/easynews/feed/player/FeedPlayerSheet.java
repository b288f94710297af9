/*
 * Bottom-sheet controls for feed audio: play/pause, 5-second skips, a seek bar, a speed toggle and
 * a banner ad. onAttach builds an AudioPlayerController with a MediaCallback, onStart connects it
 * and onStop disconnects it, and onCreateView binds the views that the callbacks and click
 * handlers update. When new metadata arrives, the sheet resets and waits. The first playing state
 * with a known duration fills the labels and starts a progress task that posts itself again every
 * 100 ms. The position and duration fields are shared by that task, the seek bar listener and the
 * skip buttons.
 */
package io.github.renmezo.easynews.feed.player;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.api.message.TimeFormat;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.dialog.CancelableRunnable;

public class FeedPlayerSheet extends BottomSheetDialogFragment {

  public static final String TAG = FeedPlayerSheet.class.getSimpleName();

  private AudioPlayerController playerConnection;
  /**
   * Set when new metadata arrives and cleared on the first playing state whose duration is
   * positive, so initDuration runs once per item.
   */
  private boolean awaitingStart = false;

  private FloatingActionButton playButton;
  private TextView currentTimeView;
  private TextView durationView;
  private ImageView goBackButton;
  private ImageView goAheadButton;
  private SeekBar seekBar;
  private MaterialButton speedButton;
  private FrameLayout adContainer;
  private SpinKitView loadingView;

  private Handler handler;
  private CancelableRunnable progressTask;
  /**
   * Cycles through 1.0, 1.5 and 0.75 on the speed button, and is sent to the player again each
   * time playback enters the playing state.
   */
  private float playbackSpeed = 1.0f;

  /**
   * Both in milliseconds. The progress task refreshes position and initDuration sets duration;
   * both feed the seek bar scaling and the skip limits.
   */
  private long position, duration;

  private Context context;

  /**
   * Sends a custom COMMAND_SET_SPEED with the speed under the "speed" key. Nothing is sent while
   * disconnected, which is why the playing-state callback sends it again.
   */
  private void applySpeed() {
    if (playerConnection.isConnected()) {
      Bundle cmd = new Bundle();
      cmd.putFloat("speed", playbackSpeed);
      playerConnection.getMediaController()
                      .sendCommand("COMMAND_SET_SPEED", cmd, null);
    }
  }

  /**
   * Keeps per-item flags between metadata and playback-state events: whether the playlist check
   * passed and whether the item came from a feed source. Both must be set before initDuration is
   * called.
   */
  private class MediaCallback extends MediaControllerCompat.Callback {

    boolean playbackActive = false;
    boolean fromFeedAudio = false;

    @Override
    public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {

      // Both handlers act only while PlaybackManager.getPlaylistType() equals STATE_PLAYING; other
      // events are ignored.
      if (mediaMetadata != null && PlaybackManager.getPlaylistType() == PlaybackStateCompat.STATE_PLAYING) {
        resetProgress();
        awaitingStart = true;

        if (PlaybackManager.getPlaylistType() == PlaybackStateCompat.STATE_PLAYING) {
          playbackActive = true;
        }

        // FEED_AUDIO and DOWNLOADED_FEED_AUDIO are the source tags the two feed fragments pass
        // when they start audio.
        if (mediaMetadata.getString("CUSTOM_METADATA_KEY_SOURCE")
                         .equals("FEED_AUDIO") ||
            mediaMetadata.getString("CUSTOM_METADATA_KEY_SOURCE")
                         .equals("DOWNLOADED_FEED_AUDIO")) fromFeedAudio = true;
      }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {

      if (state != null && PlaybackManager.getPlaylistType() == PlaybackStateCompat.STATE_PLAYING) {

        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
          // The duration check keeps initDuration from running before the player knows the length,
          // which would leave zero as the seek bar's divisor. awaitingStart stays set until such a
          // state arrives.
          if (awaitingStart && playerConnection.getMediaController()
                                               .getMetadata()
                                               .getLong(MediaMetadataCompat.METADATA_KEY_DURATION) >
                               0) {
            if (playbackActive && fromFeedAudio) {
              initDuration();
            }
            awaitingStart = false;
          }
          playButton.setImageResource(R.drawable.ic_pause);
          // Applies the chosen speed again on every change to playing, which covers speed picks
          // made while disconnected and new items.
          applySpeed();
        } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
          playButton.setImageResource(R.drawable.ic_play);
        } else if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
          // A stop clears the labels and the seek bar and shows the spinner again.
          resetProgress();
        }
      }
    }

    @Override
    public void onSessionDestroyed() {
      onPlaybackStateChanged(null);
    }
  }

  private void pausePlayback() {
    if (playerConnection.isConnected()) {
      playerConnection.getMediaController()
                      .getTransportControls()
                      .pause();
    }
  }

  private void resumePlayback() {
    if (playerConnection.isConnected()) {
      playerConnection.getMediaController()
                      .getTransportControls()
                      .play();
    }
  }

  /**
   * Cancels the running task and removes any queued copy from the handler; does nothing before the
   * first task exists.
   */
  private void stopProgressUpdates() {
    if (progressTask != null) {
      progressTask.cancel();
      handler.removeCallbacks(progressTask);
    }
  }

  public static FeedPlayerSheet newInstance() {
    return new FeedPlayerSheet();
  }

  /**
   * Puts the UI back in its waiting state: updates stop, progress and times are cleared, and the
   * spinner shows until initDuration hides it.
   */
  private void resetProgress() {
    stopProgressUpdates();
    seekBar.setProgress(0);
    currentTimeView.setText("");
    durationView.setText("");
    loadingView.setVisibility(View.VISIBLE);
  }

  /**
   * Only builds the task; the caller posts it the first time. After that, each run posts itself
   * again on the seek bar every 100 ms while connected. Any earlier task is stopped first so two
   * loops never run at once.
   */
  private void startProgressUpdates() {
    if (progressTask != null) {
      stopProgressUpdates();
    }

    progressTask = new CancelableRunnable(new CancelableRunnable.Action() {
      @Override
      public void run() {
        if (playerConnection.isConnected()) {
          position = playerConnection.getMediaController()
                                     .getPlaybackState()
                                     .getPosition();

          // The format is chosen from the duration, not the position, so the elapsed time has the
          // same width as the duration label. A 45-minute item shows mm:ss, while a 90-minute item
          // shows hh:mm:ss even at the start.
          if (TimeFormat.formatHours(duration).equals("00")) {
            currentTimeView.setText(String.format("%s:%s",
                                                  TimeFormat.formatMinutes(position),
                                                  TimeFormat.formatSeconds(position)));
          } else {
            currentTimeView.setText(String.format("%s:%s:%s",
                                                  TimeFormat.formatHours(position),
                                                  TimeFormat.formatMinutes(position),
                                                  TimeFormat.formatSeconds(position)));
          }

          // Scales the position to the 0..10000 range. For example, 30000 ms into a 120000 ms item
          // gives 30000 * 10000 / 120000 = 2500.
          seekBar.setProgress((int) (position * 10000 / duration));
          seekBar.postDelayed(progressTask, 100);
        }
      }
    });
  }

  private void initDuration() {
    // Reads the current position and the item's length from the session, hides the spinner, and
    // writes the duration label plus a zeroed elapsed label of the same width. It then starts the
    // progress loop.
    if (playerConnection.isConnected() && playerConnection.getMediaController()
                                                .getMetadata() != null) {

      position = playerConnection.getMediaController()
                                 .getPlaybackState()
                                 .getPosition();
      duration = playerConnection.getMediaController()
                                 .getMetadata()
                                 .getLong(android.media.MediaMetadata.METADATA_KEY_DURATION);
      // seek bar progress is scaled to 0..10000 of the duration
      seekBar.setMax(10000);
      loadingView.setVisibility(View.GONE);

      if (TimeFormat.formatHours(duration).equals("00")) {
        durationView.setText(String.format("%s:%s", TimeFormat.formatMinutes(duration), TimeFormat.formatSeconds(duration)));

        currentTimeView.setText("00:00");
      } else {
        durationView.setText(String.format("%s:%s:%s",
                                           TimeFormat.formatHours(duration),
                                           TimeFormat.formatMinutes(duration),
                                           TimeFormat.formatSeconds(duration)));
        currentTimeView.setText("00:00:00");
      }

      startProgressUpdates();
      // The first run is posted here, 100 ms later; the task posts each later run itself.
      handler.postDelayed(progressTask, 100);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The banner is loaded each time the sheet resumes.
    AdLoader.showBannerAd(context, adContainer);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Connecting in onStart and disconnecting in onStop limits player callbacks to the time the
    // sheet is started.
    playerConnection.connect();
  }

  @Override
  public void onStop() {
    super.onStop();
    playerConnection.disconnect();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // The handler and controller are created here, before onCreateView and onStart, so the
    // controller and its MediaCallback exist when onStart connects.
    handler = new Handler();

    playerConnection = new AudioPlayerController(context,
                                                 AudioPlayerService.class,
                                                 new MediaCallback());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates the layout with the app's current theme applied through a ContextThemeWrapper.
    Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId());
    LayoutInflater localInflater = inflater
      .cloneInContext(contextThemeWrapper);

    View rootView = localInflater.inflate(R.layout.bottom_sheet_feed_player, container, false);

    seekBar = rootView.findViewById(R.id.seekbar);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, because the progress task's own setProgress calls also reach this
        // listener. Progress maps back to milliseconds: 2500 of a 120000 ms item gives 2500 *
        // 120000 / 10000 = 30000.
        if (fromUser) {
          if (playerConnection.isConnected()) {
            MediaMetadataCompat metadata = playerConnection.getMediaController()
                                                           .getMetadata();

            if (metadata != null) {
              playerConnection.getMediaController()
                              .getTransportControls()
                              .seekTo((int) (progress * duration / 10000));
            }
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    currentTimeView = rootView.findViewById(R.id.current_time);
    durationView = rootView.findViewById(R.id.duration);

    speedButton = rootView.findViewById(R.id.speed_controller);
    speedButton.setOnClickListener(v -> {
      // The cycle goes 1x to 1.5x, 1.5x to 0.75x, and 0.75x back to 1x; the label shows the new
      // speed.
      if (playbackSpeed == 1.0f) {
        speedButton.setText(context.getString(R.string.speed_x15));
        playbackSpeed = 1.5f;
        applySpeed();
      } else if (playbackSpeed == 1.5f) {
        speedButton.setText(context.getString(R.string.speed_x075));
        playbackSpeed = 0.75f;
        applySpeed();
      } else if (playbackSpeed == 0.75f) {
        speedButton.setText(context.getString(R.string.speed_x1));
        playbackSpeed = 1.0f;
        applySpeed();
      }
    });

    playButton = rootView.findViewById(R.id.play);
    playButton.setOnClickListener(v -> {
      // Briefly enlarge the play button
      final AnimatorSet enlarge = new AnimatorSet();
      final ObjectAnimator enlargeX = ObjectAnimator.ofFloat(playButton,
                                                             "scaleX",
                                                             1f,
                                                             1.1f).setDuration(111);
      enlargeX.setInterpolator(new AccelerateDecelerateInterpolator());
      // Repeating once in reverse brings the button back to normal size, so each tap is a 111 ms
      // grow followed by a 111 ms shrink.
      enlargeX.setRepeatCount(1);
      enlargeX.setRepeatMode(ValueAnimator.REVERSE);
      final ObjectAnimator enlargeY = ObjectAnimator.ofFloat(playButton,
                                                             "scaleY",
                                                             1f,
                                                             1.1f).setDuration(111);
      enlargeY.setInterpolator(new AccelerateDecelerateInterpolator());
      enlargeY.setRepeatCount(1);
      enlargeY.setRepeatMode(ValueAnimator.REVERSE);

      enlarge.playTogether(enlargeX, enlargeY);
      enlarge.start();

      // Toggles based on the controller's playing state; the icon changes later, in
      // onPlaybackStateChanged.
      if (playerConnection.isConnected()) {
        if (playerConnection.isPlaying()) {
          pausePlayback();
        } else {
          resumePlayback();
        }
      }
    });

    goBackButton = rootView.findViewById(R.id.go_back);
    goBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (playerConnection.isConnected()) {
          // Jumps 5 seconds back from the last polled position, clamped at 0, so 3000 ms goes to
          // 0.
          playerConnection.getMediaController()
                          .getTransportControls()
                          .seekTo(Math.max(position - 5000, 0));
        }
      }
    });

    goAheadButton = rootView.findViewById(R.id.go_ahead);
    goAheadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (playerConnection.isConnected()) {
          // Jumps 5 seconds forward from the last polled position, clamped to the item's duration.
          playerConnection.getMediaController()
                          .getTransportControls()
                          .seekTo(Math.min(position + 5000, duration));
        }
      }
    });

    loadingView = rootView.findViewById(R.id.spin_kit);

    adContainer = rootView.findViewById(R.id.fl_adplaceholder);

    return rootView;
  }
}
