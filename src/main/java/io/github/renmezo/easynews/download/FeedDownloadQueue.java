/*
 * Fills the queue with up to three tasks for one feed item: audio, video and image, each added
 * only if the item has that media. All of them go into one folder derived from the channel and
 * item ids, and each is named from its own URL. Each is counted in pending and registered in the
 * shared key set that deleteFiles consults.
 */
package io.github.renmezo.easynews.download;

import android.content.Context;
import android.webkit.URLUtil;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;

public class FeedDownloadQueue extends DownloadQueue {
    public void populateFromFeed(FeedItem data, Context context) {
        // bindView needs this context for strings and the files directory, so it must be set
        // before any row is bound.
        this.context = context;
        String folder = FeedHelper.feedFilePath(data.getChannelId(), data.getId());

        // Clear previous tasks
        tasks.clear();
        // Resets the count so it matches only the tasks added below; audio plus image, for
        // example, gives pending 2.
        pending = 0;

        // Add audio task
        if (data.hasAudio()) {
            DownloadTask audioTask = new DownloadTask(context,
                    context.getString(R.string.audio),
                    data.getAudioUrl(),
                    folder,
                    URLUtil.guessFileName(data.getAudioUrl(), null, null));
            tasks.add(audioTask);
            pending += 1;
            addKey(audioTask.getUrl());
        }

        // Add video task
        if (data.hasVideo()) {
            DownloadTask videoTask = new DownloadTask(context,
                    context.getString(R.string.video),
                    data.getVideoUrl(),
                    folder,
                    URLUtil.guessFileName(data.getVideoUrl(), null, null));
            tasks.add(videoTask);
            pending += 1;
            addKey(videoTask.getUrl());
        }

        // Add image task
        if (data.hasImage()) {
            DownloadTask imgTask = new DownloadTask(context,
                    context.getString(R.string.image),
                    data.getImageUrl(),
                    folder,
                    URLUtil.guessFileName(data.getImageUrl(), null, null));
            tasks.add(imgTask);
            pending += 1;
            addKey(imgTask.getUrl());
        }
    }
}
