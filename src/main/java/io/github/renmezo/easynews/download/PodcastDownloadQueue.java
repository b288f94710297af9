/*
 * Fills the queue for one podcast episode. It always adds an audio task for the episode, and adds
 * an image task for the podcast artwork only when that image is not already on disk. Both go into
 * the podcast's folder, are counted in pending and are registered in the shared key set.
 */
package io.github.renmezo.easynews.download;

import android.content.Context;
import android.webkit.URLUtil;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.podcast.Episode;
import io.github.renmezo.easynews.podcast.FavoritesStore;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.io.File;

public class PodcastDownloadQueue extends DownloadQueue {

    public void populateFromPodcast(Podcast data, Episode episode, Context context) {
        this.context = context;
        String folder = FavoritesStore.getPodcastDir(data.getId());
        // Clears tasks left from an earlier call, so the count restarts from zero.
        tasks.clear();
        pending = 0;
        // Add audio task
        DownloadTask audioTask = new DownloadTask(this.context,
                this.context.getString(R.string.audio),
                episode.getAudioUrl(),
                folder,
                URLUtil.guessFileName(episode.getAudioUrl(), null, null));
        tasks.add(audioTask);
        pending += 1;
        addKey(audioTask.getUrl());

        String imgPath = UiUtils.getFilePath(this.context, FavoritesStore.getDownloadPath(data.getId(), data.getImageUrl()));
        // Skips the artwork when the stored path already exists, so pending ends at 1 in that case
        // and at 2 otherwise.
        if (!new File(imgPath).exists()) {
            // Add image task
            DownloadTask imgTask = new DownloadTask(this.context,
                    this.context.getString(R.string.image),
                    data.getImageUrl(),
                    folder,
                    URLUtil.guessFileName(data.getImageUrl(), null, null));
            tasks.add(imgTask);
            pending += 1;
            addKey(imgTask.getUrl());
        }
    }
}
