/*
 * Full-height bottom-sheet audio player for podcasts that adds a synced transcript to the shared
 * player sheet. Session events reach PlayerMediaCallback, which for playlist type 2 resets the UI,
 * drops transcript state when the audio path changes, refreshes title and artwork, and wires the
 * transcript button for the current item. A transcript fetched by loadTranscript is flattened into
 * a sorted list of start times in milliseconds plus a map from start time to text. The progress
 * task polls the media controller every 100 ms, updating the clock and seek bar and
 * binary-searching that list for the line to show.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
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
import io.github.renmezo.easynews.api.message.TimeFormat;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.Transcription;
import io.github.renmezo.easynews.podcast.ScoredItem;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.PlayerChecks;
import io.github.renmezo.easynews.services.AudioPlayerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

public class PodcastPlayerSheet extends AudioPlayerSheet {
    /**
     * Read from the arguments in onAttach; only codes starting with "ja" enable the transcript
     * button.
     */
    private String langCode;
    /**
     * Segment start times in milliseconds, kept in ascending order for binary search.
     */
    private ArrayList<Integer> transcriptTimes = new ArrayList<>();
    /**
     * Segment text keyed by its start time in milliseconds.
     */
    private SparseArray<String> transcriptTexts = new SparseArray<>();
    /**
     * Index into transcriptTimes of the line on screen; -1 means none, so the first found line
     * always updates the view.
     */
    private int currentTranscriptIndex = -1;
    /**
     * Set on each new track; playback setup waits until the track is playing and the controller
     * reports a positive duration.
     */
    private boolean pendingDurationCheck = false;
    private PriorityQueue<ScoredItem> transcriptQueue;
    private boolean transcriptReady;
    /**
     * Audio path the current transcript state belongs to, so repeated metadata for the same track
     * keeps the transcript.
     */
    private String transcriptAudioPath;
    private SpinKitView loadingSpinner2;
    private MaterialButton podcastToTextButton;

    public PodcastPlayerSheet() {
    }

    /**
     * Use this factory: onAttach reads "lang_code" from the arguments, which a plain constructor
     * call leaves unset.
     */
    public static PodcastPlayerSheet newInstance(String langCode) {
        PodcastPlayerSheet fragment = new PodcastPlayerSheet();
        Bundle args = new Bundle();
        args.putString("lang_code", langCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Metadata is looked up by the current playlist index as a string, so the title and
        // artwork match the playing item when the sheet comes back to the foreground.
        updateMetadata(PlaybackManager.getMetadata(String.valueOf(PlaybackManager.getCurrentIndex())));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener((dialog1) -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            // A peek height equal to the whole screen height plus the expanded state opens the
            // sheet at full height.
            behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        langCode = getArguments().getString("lang_code");
    }

    @Override
    protected void cancelProgressIfRunning() {
        super.cancelProgressIfRunning();

        // Replaces the task after the base class cancels the old one. Each run reschedules itself
        // 100 ms later, but only while the controller is connected, so a disconnect ends the loop.
        progressTask = new CancelableRunnable(new CancelableRunnable.Action() {
            @Override
            public void run() {
                if (mediaPlayer.isConnected()) {
                    currentPosition = mediaPlayer.getMediaController().getPlaybackState().getPosition();

                    // Hours are shown only when the track's duration has a non-zero hour part, so
                    // a short track reads mm:ss throughout.
                    if (TimeFormat.formatHours(duration).equals("00")) {
                        currentTimeView.setText(String.format("%s:%s", TimeFormat.formatMinutes(currentPosition),
                                TimeFormat.formatSeconds(currentPosition)));
                    } else {
                        currentTimeView.setText(String.format("%s:%s:%s",
                                TimeFormat.formatHours(currentPosition),
                                TimeFormat.formatMinutes(currentPosition),
                                TimeFormat.formatSeconds(currentPosition)));
                    }

                    // The seek bar runs from 0 to 10000; for example 30000 ms into a 120000 ms
                    // track gives 2500.
                    seekBar.setProgress((int) (currentPosition * 10000 / duration));

                    seekBar.postDelayed(progressTask, 100);

                    if (transcriptReady) {
                        // With no exact match binarySearch returns -(insertion point) - 1, and
                        // -found - 2 turns that into insertion point - 1, the last segment
                        // starting before now. For times 0, 5000, 12000 at 7000 ms: -3 becomes 1,
                        // the 5000 line.
                        int foundIndex = Collections.binarySearch(transcriptTimes, (int) currentPosition);

                        if (foundIndex < 0) {
                            foundIndex = -foundIndex - 2;
                        }

                        // A position before the first segment gives -1 and shows nothing; the text
                        // is set only when the index changes, not on every tick.
                        if (currentTranscriptIndex != foundIndex && foundIndex >= 0) {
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
            // An empty image path hides the background with INVISIBLE, which keeps its space in
            // the layout.
            if (!metadata.getString("CUSTOM_METADATA_KEY_IMG_PATH").isEmpty()) {
                backgroundView.setVisibility(View.VISIBLE);
                com.squareup.picasso.RequestCreator creator = Picasso.get().load(metadata.getString("CUSTOM_METADATA_KEY_IMG_PATH"));
                creator.fit();
                creator.into(backgroundView);
            } else {
                backgroundView.setVisibility(View.INVISIBLE);
            }


            titleView.setText(metadata.getDescription().getTitle());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retrieve new inflater with  theme applied via context theme wrapper
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));

        View dialogView = inflater.inflate(R.layout.bottom_sheet_podcast_player, container, false);

        bindViews(dialogView);

        loadingSpinner2 = dialogView.findViewById(R.id.loading_caption_skv);

        podcastToTextButton = dialogView.findViewById(R.id.podcast_to_text);
        // Placeholder until metadata arrives; setupTranscriptButton then replaces this listener or
        // hides the button.
        podcastToTextButton.setOnClickListener(v -> {
            UiUtils.showToast(context.getString(R.string.loading), Toast.LENGTH_SHORT);
        });

        // The controller reports session events to PlayerMediaCallback, which drives the rest of
        // this sheet.
        mediaPlayer = new AudioPlayerController(context, AudioPlayerService.class, new PlayerMediaCallback());

        return dialogView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTranscriptButton(MediaMetadataCompat metadata) {
        // Other language codes hide the button, again keeping its space.
        if (langCode.startsWith("ja")) {
            podcastToTextButton.setOnClickListener(v -> {
                if (NetworkUtils.isLoggedIn(context)) {
                    // toMinutes truncates, so a 10 min 59 s track counts as 10 and is allowed,
                    // while 11 minutes is refused.
                    if (TimeUnit.MILLISECONDS.toMinutes(duration) > 10) {
                        UiUtils.showToast(UiUtils.getString2(R.string.only_support_less_10_minute),
                                Toast.LENGTH_SHORT);
                    } else {
                        if (metadata != null) {
                            loadTranscript(metadata);
                        }
                    }
                } else {
                    // Users who are not logged in get an upgrade dialog naming the caption feature
                    // instead of a transcript.
                    String podcastCaption = context.getString(R.string.show_podcast_caption);
                    String msg = context.getString(R.string.please_upgrade_to_prime_plan, podcastCaption);
                    UiUtils.showUpgradePlanDialog(context, msg);
                }
            });
        } else {
            podcastToTextButton.setVisibility(View.INVISIBLE);
        }
    }

    private void loadTranscript(MediaMetadataCompat metadata) {
        // A ready transcript is not fetched again; it is cleared only when the audio path changes.
        if (transcriptReady || metadata == null) {
            return;
        }

        loadingSpinner2.setVisibility(View.VISIBLE);


        // The source and audio path from the metadata identify what to transcribe.
        Transcription.requestTranscription(
                context,
                metadata.getString("CUSTOM_METADATA_KEY_SOURCE"),
                metadata.getString("CUSTOM_METADATA_KEY_AUDIO_PATH"),
                new Transcription.TranscriptionCallback() {
                    @Override
                    public void onSuccess(PriorityQueue<ScoredItem> segmentQueue) {
                        transcriptQueue = segmentQueue;
                        transcriptReady = true;
                        transcriptContainer.setVisibility(View.VISIBLE);
                        // A PriorityQueue's iterator has no guaranteed order, hence the sort
                        // below. Each score is a start in seconds cut to whole seconds, so 12.7
                        // becomes 12000 ms; two segments in the same second add that time twice
                        // while the later text replaces the earlier one in the map.
                        for (ScoredItem segment : transcriptQueue) {
                            float start = segment.getScore();
                            String text = segment.getLabel();

                            transcriptTimes.add(((int) start) * 1000);
                            transcriptTexts.put(((int) start) * 1000, text);
                        }
                        Collections.sort(transcriptTimes);

                        loadingSpinner2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String message) {
                        // transcriptReady stays false, so pressing the button again retries the
                        // request.
                        UiUtils.showToast(message, Toast.LENGTH_SHORT);
                        loadingSpinner2.setVisibility(View.GONE);
                    }
                }
        );
    }


    private class PlayerMediaCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Only playlist type 2 is handled; events for other playlists leave this sheet
            // unchanged.
            if (metadata != null && PlaybackManager.getPlaylistType() == 2) {
                resetPlaybackUi();
                pendingDurationCheck = true;
                String audioPath = metadata.getString("CUSTOM_METADATA_KEY_AUDIO_PATH");
                // TextUtils.equals treats two nulls as equal; a different path drops the old
                // transcript, resets the shown line and hides the container.
                if (!TextUtils.equals(audioPath, transcriptAudioPath)) {
                    transcriptAudioPath = audioPath;
                    transcriptReady = false;
                    transcriptTimes.clear();
                    transcriptTexts.clear();
                    currentTranscriptIndex = -1;
                    transcriptContainer.setVisibility(View.GONE);
                }


                updateMetadata(metadata);

                // Runs on every metadata change so the button's listener captures the new track's
                // metadata.
                setupTranscriptButton(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null && PlaybackManager.getPlaylistType() == 2) {
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    // setupPlayback runs once per track, at the first playing state after the
                    // duration becomes known.
                    if (pendingDurationCheck &&
                            mediaPlayer.getMediaController().getMetadata().getLong
                                    (android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {
                        setupPlayback();

                        pendingDurationCheck = false;
                    }
                    playButton.setImageResource(R.drawable.ic_pause);
                    // The visualizer needs a valid session id, record permission and the
                    // visualization preference; the flag is set once it is attached, so later
                    // playing states skip this.
                    if (PlaybackManager.getAudioSessionId() != -1
                            && !permissionRequested && hasRecordPermission()
                            && PlayerChecks.isVisualization(context)) {
                        permissionRequested = true;
                        visualizer.setAudioSessionId(PlaybackManager.getAudioSessionId());
                    }

                    startDiscRotation();
                } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    playButton.setImageResource(R.drawable.ic_play);
                    pauseDiscRotation();
                } else if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    // Stopped resets the playback UI; other states such as buffering leave it as
                    // is.
                    resetPlaybackUi();
                    pauseDiscRotation();
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Forwarding null hits the null check in onPlaybackStateChanged, so nothing changes.
            onPlaybackStateChanged(null);
        }
    }
}
