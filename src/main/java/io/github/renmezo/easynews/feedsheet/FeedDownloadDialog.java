/*
 * Downloads a feed's media and saves the feed record, showing per-file state through a
 * DownloadAdapter over the same FeedDownloadQueue. onAttach reads the feed and missing_feed_detail
 * from the arguments. onCreateView builds the BaseSheet views and the adapter. onViewCreated
 * either fetches the feed's details first or starts the download at once. startDownload switches
 * the buttons between cancel, retry and OK states according to what the queue's progress listener
 * reports.
 */
package io.github.renmezo.easynews.feedsheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.recyclerview.widget.LinearLayoutManager;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.download.FeedDownloadQueue;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.remote.FeedFetcher;
import io.github.renmezo.easynews.adapter.DownloadAdapter;
import io.github.renmezo.easynews.dialog2.BaseSheet;

public class FeedDownloadDialog extends BaseSheet {

    private FeedDownloadQueue downloadHelper = new FeedDownloadQueue();
    private FeedItem feed;
    private boolean missingFeedDetail;

    /**
     * The retry button calls this again. Each run repopulates the queue from feed and installs a
     * fresh progress listener.
     */
    private void startDownload() {

        primaryButton.setText(context.getString(R.string.cancel));
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                downloadHelper.cancelAll();
            }
        });
        if (secondaryButton.getVisibility() == View.VISIBLE) {
            secondaryButton.setVisibility(View.GONE);
        }

        // A feed with no image, audio or video needs no downloads. Its download date is set to the
        // current time in seconds, dismiss is called and the feed is saved, without the downloader
        // ever being shown.
        if (!feed.hasImage() && !feed.hasAudio() && !feed.hasVideo()) {
            feed.setDownloadDate(System.currentTimeMillis() / 1000L);
            dismiss();
            FeedHelper.saveFeed(context, feed);
            return;
        }
        // The queue is filled from feed here. The adapter built in setupAdapter holds this same
        // queue, so it reflects the new entries.
        downloadHelper.populateFromFeed(feed, context);

        downloadHelper.setListener((hasError, progress) -> {
            // On error the primary button becomes Retry, which runs startDownload again. The
            // secondary button reappears to cancel the queue and dismiss.
            if (hasError) {
                primaryButton.setText(context.getString(R.string.retry).toUpperCase());
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDownload();
                    }
                });

                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadHelper.cancelAll();
                        dismiss();
                    }
                });

            } else {
                // Only an error-free report with progress 0 finishes the job. The button becomes
                // OK, each present media path becomes the feed file path plus the name
                // URLUtil.guessFileName takes from its URL, and the feed is saved with the current
                // time in seconds. For example, an audio URL ending in a.mp3 gives
                // feedFilePath(...) + "/a.mp3".
                if (progress == 0) {
                    primaryButton.setText(context.getString(R.string.ok).toUpperCase());
                    primaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    });
                    String feedPathAndName = FeedHelper.feedFilePath(feed.getChannelId(), feed.getId());
                    if (feed.hasAudio()) {
                        feed.setAudioPath(feedPathAndName + "/" + URLUtil.guessFileName(feed.getAudioUrl(), null, null));
                    }
                    if (feed.hasVideo()) {
                        feed.setVideoPath(feedPathAndName + "/" + URLUtil.guessFileName(feed.getVideoUrl(), null, null));
                    }
                    if (feed.hasImage()) {
                        feed.setImagePath(feedPathAndName + "/" + URLUtil.guessFileName(feed.getImageUrl(), null, null));
                    }

                    feed.setDownloadDate(System.currentTimeMillis() / 1000L);
                    FeedHelper.saveFeed(context, feed);
                }
            }
        });

        adapter.notifyDataSetChanged();

        // progressView and downloaderLayout come from BaseSheet. The list takes the loading
        // indicator's place only once a download has started.
        progressView.setVisibility(View.GONE);

        downloaderLayout.setVisibility(View.VISIBLE);
    }

    public static FeedDownloadDialog newInstance(FeedItem feed, boolean missingFeedDetail) {
        FeedDownloadDialog feedDownloadDialog = new FeedDownloadDialog();
        Bundle args = new Bundle();
        args.putParcelable("feed", feed);
        args.putBoolean("missing_feed_detail", missingFeedDetail);
        feedDownloadDialog.setArguments(args);
        return feedDownloadDialog;
    }

    private void setupAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The dialog and the adapter share downloadHelper, so the list shows whatever the queue
        // holds.
        adapter = new DownloadAdapter(downloadHelper, context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the feed passed in lacks its details, it is fetched by category and id and replaced
        // before the download starts. Otherwise the argument feed is used as it is.
        if (missingFeedDetail) {
            FeedFetcher.FeedFetchCallback feedFetchCallback = new FeedFetcher.FeedFetchCallback() {
                @Override
                public void onFeedFetched(FeedItem fetchedFeed) {
                    feed = fetchedFeed;
                    startDownload();
                }
            };
            FeedFetcher.fetch(context, feed.getChannelId(), feed.getId(), feedFetchCallback);
        } else {
            startDownload();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        // Both values are read here, so they are set before onCreateView and onViewCreated use
        // them.
        this.feed = args.getParcelable("feed");
        this.missingFeedDetail = args.getBoolean("missing_feed_detail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // At first the primary button dismisses and cancels the queue. startDownload sets its text
        // to cancel with the same action, and the retry and OK states replace this listener.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                downloadHelper.cancelAll();
            }
        });

        setupAdapter();
        return v;
    }
}
