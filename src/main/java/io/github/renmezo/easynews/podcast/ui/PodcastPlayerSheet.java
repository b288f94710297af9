package io.github.renmezo.easynews.podcast.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.dialog.AudioPlayerSheet;
import io.github.renmezo.easynews.dialog.CancelableRunnable;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.core.util.TimeFormat;
import io.github.renmezo.easynews.core.util.UiUtils;
import io.github.renmezo.easynews.core.podcast.TranscriptApi;
import io.github.renmezo.easynews.core.podcast.TranscriptSegment;
import io.github.renmezo.easynews.core.helper.NetworkUtils;
import io.github.renmezo.easynews.core.helper.PlayerChecks;
import io.github.renmezo.easynews.services.AudioPlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

public class PodcastPlayerSheet extends AudioPlayerSheet {
    private String langCode;
    private ArrayList<Integer> transcriptTimes = new ArrayList<>();
    private SparseArray<String> transcriptTexts = new SparseArray<>();
    private int currentTranscriptIndex = -1;
    private boolean pendingDurationCheck = false;
    private PriorityQueue<TranscriptSegment> transcriptQueue;
    private boolean transcriptReady;
    private SpinKitView loadingSpinner2;
    private MaterialButton podcastToTextButton;

    public PodcastPlayerSheet() {
    }

    public static PodcastPlayerSheet newInstance(String langCode) {
        PodcastPlayerSheet fragment = new PodcastPlayerSheet();
        Bundle args = new Bundle();
        args.putString("lang_code", langCode);
        fragment.y1(args);
        return fragment;
    }

    @Override
    public void M0() {
        super.M0();

        updateMetadata(PlaybackManager.getMetadata(String.valueOf(PlaybackManager.getCurrentId())));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener((dialog1) -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            behavior.e0(Resources.getSystem().getDisplayMetrics().heightPixels);
            behavior.i0(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        langCode = y().getString("lang_code");
    }

    @Override
    protected void cancelProgressIfRunning() {
        super.cancelProgressIfRunning();

        progressTask = new CancelableRunnable(new CancelableRunnable.Action() {
            @Override
            public void run() {
                if (mediaPlayer.isPlaying()) {
                    currentPosition = mediaPlayer.getController().c().f();

                    if (TimeFormat.formatHours(duration).equals("00")) {
                        currentTimeView.setText(String.format("%s:%s", TimeFormat.formatMinutes(currentPosition),
                                TimeFormat.formatSeconds(currentPosition)));
                    } else {
                        currentTimeView.setText(String.format("%s:%s:%s",
                                TimeFormat.formatHours(currentPosition),
                                TimeFormat.formatMinutes(currentPosition),
                                TimeFormat.formatSeconds(currentPosition)));
                    }

                    seekBar.setProgress((int) (currentPosition * 10000 / duration));

                    seekBar.postDelayed(progressTask, 100);

                    if (transcriptReady) {
                        int foundIndex = Collections.binarySearch(transcriptTimes, (int) currentPosition);

                        if (foundIndex < 0) {
                            foundIndex = -foundIndex - 1;
                        }

                        if (currentTranscriptIndex != foundIndex && foundIndex < transcriptTimes.size()) {
                            currentTranscriptIndex = foundIndex;

                            int text_key = transcriptTimes.get(currentTranscriptIndex);
                            String text = transcriptTexts.get(text_key);

                            transcriptView.setText(text);
                        }
                    }
                }
            }
        });

    }

    protected void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata != null) {
            if (!metadata.getString("CUSTOM_METADATA_KEY_IMG_PATH").isEmpty()) {
                backgroundView.setVisibility(View.VISIBLE);
                com.squareup.picasso.RequestCreator creator = Picasso.h().load(metadata.getString("CUSTOM_METADATA_KEY_IMG_PATH"));
                creator.d();
                creator.f(backgroundView);
            } else {
                backgroundView.setVisibility(View.INVISIBLE);
            }


            titleView.setText(metadata.e().e());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retrieve new inflater with  theme applied via context theme wrapper
        inflater = inflater.cloneInContext(new ContextThemeWrapper(t(), UiUtils.getDialogTheme()));

        View dialogView = inflater.inflate(R.layout.bottom_sheet_podcast_player, container, false);

        bindViews(dialogView);

        loadingSpinner2 = dialogView.findViewById(R.id.loading_caption_skv);

        podcastToTextButton = dialogView.findViewById(R.id.podcast_to_text);
        podcastToTextButton.setOnClickListener(v -> {
            UiUtils.showToast(context.getString(R.string.loading), Toast.LENGTH_SHORT);
        });

        mediaPlayer = new AudioPlayerController(context, AudioPlayerService.class, new PlayerMediaCallback());

        return dialogView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTranscriptButton(MediaMetadataCompat metadata) {
        if (langCode.startsWith("ja")) {
            podcastToTextButton.setOnClickListener(v -> {
                if (NetworkUtils.isOnline(context)) {
                    if (TimeUnit.MILLISECONDS.toMinutes(duration) > 10) {
                        UiUtils.showToast(UiUtils.getString(R.string.only_support_less_10_minute),
                                Toast.LENGTH_SHORT);
                    } else {
                        if (metadata != null) {
                            loadTranscript(metadata);
                        }
                    }
                } else {
                    String podcastCaption = context.getString(R.string.show_podcast_caption);
                    String msg = context.getString(R.string.please_upgrade_to_prime_plan, podcastCaption);
                    UiUtils.showMessage(context, msg);
                }
            });
        } else {
            podcastToTextButton.setVisibility(View.INVISIBLE);
        }
    }

    private void loadTranscript(MediaMetadataCompat metadata) {
        if (transcriptReady || metadata == null) {
            return;
        }

        loadingSpinner2.setVisibility(View.VISIBLE);


        TranscriptApi.fetchTranscript(
                context,
                metadata.getString("CUSTOM_METADATA_KEY_SOURCE"),
                metadata.getString("CUSTOM_METADATA_KEY_AUDIO_PATH"),
                new TranscriptApi.TranscriptCallback() {
                    @Override
                    public void onTranscriptReady(PriorityQueue<TranscriptSegment> segmentQueue) {
                        transcriptQueue = segmentQueue;
                        transcriptReady = true;
                        transcriptContainer.setVisibility(View.VISIBLE);
                        for (TranscriptSegment segment : transcriptQueue) {
                            float start = segment.getStart();
                            String text = segment.getText();

                            transcriptTimes.add(((int) start) * 1000);
                            transcriptTexts.put(((int) start) * 1000, text);
                        }

                        loadingSpinner2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String message) {
                        UiUtils.showToast(message, Toast.LENGTH_SHORT);
                        loadingSpinner2.setVisibility(View.GONE);
                    }
                }
        );
    }


    private class PlayerMediaCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null && PlaybackManager.getState() == 2) {
                resetPlaybackUi();
                pendingDurationCheck = true;


                updateMetadata(metadata);

                setupTranscriptButton(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null && PlaybackManager.getState() == 2) {
                if (state.g() == PlaybackStateCompat.STATE_PLAYING) {
                    if (pendingDurationCheck &&
                            mediaPlayer.getController().b().getLong
                                    (android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                        setupPlayback();

                        pendingDurationCheck = false;
                    }
                    playButton.setImageResource(R.drawable.ic_pause);
                    if (PlaybackManager.getAudioSessionId() != -1
                            && !permissionRequested && hasRecordPermission()
                            && PlayerChecks.isServiceRunning(context)) {
                        permissionRequested = true;
                        visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                    }

                    startDiscRotation();
                } else if (state.g() == PlaybackStateCompat.STATE_PAUSED) {
                    playButton.setImageResource(R.drawable.ic_play);
                    pauseDiscRotation();
                } else if (state.g() == PlaybackStateCompat.STATE_STOPPED) {
                    resetPlaybackUi();
                    pauseDiscRotation();
                }
            }
        }

        @Override
        public void i() {
            onPlaybackStateChanged(null);
        }
    }
}
