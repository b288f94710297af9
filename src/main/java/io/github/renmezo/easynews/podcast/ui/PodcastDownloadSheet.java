/*
 * Downloads one podcast episode inside a bottom sheet that extends BaseSheet, from which it
 * inherits the buttons, layouts, list view, adapter and context. onAttach reads the podcast and
 * episode from the arguments. onCreateView binds the list to the shared download queue, and
 * onViewCreated starts the download. startDownload changes the buttons to cancel, retry or OK
 * according to the queue's listener reports. When the queue reports success at position 0, the
 * episode is also added to the playlist with its local file paths.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.recyclerview.widget.LinearLayoutManager;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.download.PodcastDownloadQueue;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.audio.AudioPathResolver;
import io.github.renmezo.easynews.podcast.Episode;
import io.github.renmezo.easynews.podcast.FavoritesStore;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.adapter.DownloadAdapter;
import io.github.renmezo.easynews.dialog2.BaseSheet;

public class PodcastDownloadSheet extends BaseSheet {

    private Podcast podcast;
    private Episode episode;

    /**
     * A single queue serves both the list adapter and every run of startDownload; each cancel path
     * calls cancelAll on it.
     */
    private PodcastDownloadQueue downloader = new PodcastDownloadQueue();


    /**
     * Runs once from onViewCreated and again on each retry. Every run replaces the primary
     * button's handler and the queue listener, so only the latest ones stay active.
     */
    private void startDownload() {
        primaryButton.setText(context.getString(R.string.cancel));
        primaryButton.setOnClickListener(v1 -> {
            // The sheet is dismissed first and the queue cancelled after, so pressing cancel
            // always closes the sheet.
            dismiss();
            downloader.cancelAll();
        });
        // The secondary button is only visible after an error; a retry hides it again.
        if (secondaryButton.getVisibility() == View.VISIBLE)
            secondaryButton.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        downloaderLayout.setVisibility(View.VISIBLE);
        // The queue is filled from this sheet's podcast and episode, which onAttach has already
        // set.
        downloader.populateFromPodcast(podcast, episode, context);

        // Reports arrive as an error flag plus a position; an error takes priority over the
        // position.
        downloader.setListener((error, position) -> {
            if (error) {
                // Retry re-enters startDownload, which sets every button state and the listener
                // again from scratch.
                primaryButton.setText(context.getString(R.string.retry).toUpperCase());
                primaryButton.setOnClickListener(v1 -> {
                    startDownload();
                });
                secondaryButton.setVisibility(View.VISIBLE);
                // After an error the secondary button both cancels the queue and closes the sheet.
                secondaryButton.setOnClickListener(v -> {
                    downloader.cancelAll();
                    dismiss();
                });

            } else {
                // Only a success reported at position 0 finishes the sheet; successes at other
                // positions leave the button as cancel.
                if (position == 0) {
                    String folder = FavoritesStore.getPodcastDir(podcast.getId());

                    primaryButton.setText(context.getString(R.string.ok).toUpperCase());
                    primaryButton.setOnClickListener(v1 -> {
                        dismiss();
                    });
                    // Both local paths are the podcast folder joined with the file name that
                    // URLUtil.guessFileName derives from the remote URL. For example, an audio URL
                    // ending in /ep12.mp3 becomes folder + "/ep12.mp3", and the image URL is
                    // handled the same way.
                    AudioPathResolver.addToPlaylist(context,
                            new AudioItem(AudioPathResolver.getAudioId(podcast, episode), "DOWNLOADED_RADIO",
                                        episode.getTitle(),
                                        folder + "/" + URLUtil.guessFileName(podcast.getImageUrl(), null, null),
                                        folder + "/" + URLUtil.guessFileName(episode.getAudioUrl(), null, null)));
                }
            }
        });

        // Refreshes the rows after the queue has been filled.
        adapter.notifyDataSetChanged();
    }


    /**
     * The episode is stored under "podcast_item" and the podcast under "podcast_intro"; onAttach
     * reads them back with these same keys.
     */
    public static PodcastDownloadSheet newInstance(Podcast podcast, Episode episode) {
        PodcastDownloadSheet sheet = new PodcastDownloadSheet();
        Bundle b = new Bundle();
        b.putParcelable("podcast_item", episode);
        b.putParcelable("podcast_intro", podcast);

        sheet.setArguments(b);
        return sheet;
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter reads its rows from the same queue that startDownload fills.
        adapter = new DownloadAdapter(downloader, context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startDownload();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reading the arguments in onAttach makes podcast and episode available before
        // onCreateView and startDownload run.
        podcast = getArguments().getParcelable("podcast_intro");
        episode = getArguments().getParcelable("podcast_item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base sheet creates the view; the button and list fields used below are inherited
        // from BaseSheet.
        View v = super.onCreateView(inflater, container, savedInstanceState);


        // This first cancel handler is replaced by startDownload as soon as onViewCreated runs.
        primaryButton.setOnClickListener(v1 -> {
            dismiss();
            downloader.cancelAll();
        });

        setupList();

        return v;
    }

}
