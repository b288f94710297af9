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
import io.github.renmezo.easynews.core.player.AudioPathResolver;
import io.github.renmezo.easynews.core.podcast.Episode;
import io.github.renmezo.easynews.core.podcast.FavoritesStore;
import io.github.renmezo.easynews.core.podcast.Podcast;
import io.github.renmezo.easynews.adapter.DownloadAdapter;
import io.github.renmezo.easynews.ui.fragments.sheets.BaseSheet;

public class PodcastDownloadSheet extends BaseSheet {

    private Podcast podcast;
    private Episode episode;

    private PodcastDownloadQueue downloader = new PodcastDownloadQueue();


    private void startDownload() {
        primaryButton.setText(context.getString(R.string.cancel));
        if (secondaryButton.getVisibility() == View.VISIBLE)
            secondaryButton.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        downloader.populateFromPodcast(podcast, episode, context);

        downloader.setListener((error, position) -> {
            if (error) {
                primaryButton.setText(context.getString(R.string.retry).toUpperCase());
                primaryButton.setOnClickListener(v1 -> {
                    startDownload();
                });
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setOnClickListener(v -> {
                    downloader.cancelAll();
                    O1();
                });

            } else {
                if (position == 0) {
                    String folder = FavoritesStore.getDownloadFolder(podcast.getName());

                    primaryButton.setText(context.getString(R.string.ok).toUpperCase());
                    primaryButton.setOnClickListener(v1 -> {
                        O1();
                    });
                    AudioPathResolver.saveDownloaded(context,
                            new AudioItem(AudioPathResolver.buildId(podcast, episode), "DOWNLOADED_RADIO",
                                        episode.getTitle(),
                                        folder + "/" + URLUtil.guessFileName(podcast.getImageUrl(), null, null),
                                        folder + "/" + URLUtil.guessFileName(episode.getAudioUrl(), null, null)));
                }
            }
        });

        adapter.l();
    }


    public static PodcastDownloadSheet newInstance(Podcast podcast, Episode episode) {
        PodcastDownloadSheet sheet = new PodcastDownloadSheet();
        Bundle b = new Bundle();
        b.putParcelable("podcast_item", episode);
        b.putParcelable("podcast_intro", podcast);

        sheet.y1(b);
        return sheet;
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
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
        podcast = y().getParcelable("podcast_intro");
        episode = y().getParcelable("podcast_item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);


        primaryButton.setOnClickListener(v1 -> {
            O1();
            downloader.cancelAll();
        });

        setupList();

        return v;
    }

}
