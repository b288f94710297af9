/*
 * Holds a list of download tasks and binds each one to a list row. Binding starts the task and
 * turns its status callbacks into row text, a progress bar and a remembered percentage. A count of
 * unfinished tasks is lowered by these callbacks and reported to a single QueueListener, which
 * must be set before any task reports ERROR or COMPLETED while the queue is not cancelled. After
 * cancelAll, reports stop reaching the listener. Once the count reaches zero, files of tasks whose
 * URLs are no longer in the shared static key set are deleted. Subclasses fill tasks, pending and
 * context.
 */
package io.github.renmezo.easynews.download;

import android.content.Context;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.adapter.DownloadAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadQueue {

    ArrayList<DownloadTask> tasks = new ArrayList<>();

    private String progressText = "0%";

    /**
     * Last percentage text for each task, so a row that is bound again for the same task shows its
     * last value instead of 0%.
     */
    private final Map<DownloadTask, String> progressTexts = new HashMap<>();

    // URLs registered by download queues; files of URLs no longer listed are removed after a cancel
    private static Set<String> activeKeys = new HashSet<>();

    private boolean cancelled = false;

    /**
     * Number of unfinished tasks. The subclass populate methods set it, and the status callbacks
     * below lower it.
     */
    int pending = 0;

    private QueueListener listener;

    Context context;

    public interface QueueListener {
        void onStateChanged(boolean hasError, int pendingDownloads);
    }

    public static void addKey(String key) {
        activeKeys.add(key);
    }

    public static void removeKey(String key) {
        activeKeys.remove(key);
    }

    /**
     * Runs only after a cancel, once pending reaches zero. For each task whose URL is missing from
     * activeKeys, it deletes filesDir/folder/fileName, then deletes the folder if listing it gives
     * an empty array; a null listing is left alone.
     */
    private void deleteFiles() {
        for (DownloadTask task : getTasks()) {
            if (!activeKeys.contains(task.getUrl())) {
                new File(context.getFilesDir().toString() + "/" + task.getFolder() + "/" + task.getFileName()).delete();
                String dirPath = context.getFilesDir().toString() + "/" + task.getFolder();
                File dir = new File(dirPath);
                File[] flist = dir.listFiles();
                if (flist != null && flist.length == 0) {
                    UiUtils.deleteDirectory(dirPath);
                }
            }
        }
    }

    /**
     * Points the task's single status listener at this holder and then starts the download, so
     * every call starts a new run of that task.
     */
    public void bindView(DownloadAdapter.FeedViewHolder holder, int position) {
        DownloadTask task = tasks.get(position);
        holder.title.setText(task.getTitle());
        holder.status.setText(context.getString(R.string.connecting));
        holder.percent.setText(progressTexts.containsKey(task) ? progressTexts.get(task) : "0%");
        task.setStatusListener((progress, status) -> {
            switch (status) {
                case "DOWNLOADING":
                    holder.status.setText(context.getString(R.string.downloading));
                    break;
                case "ERROR":
                    holder.status.setText(context.getString(R.string.error));
                    // While the queue is not cancelled, an error is reported with pending
                    // unchanged.
                    if (!cancelled)
                        listener.onStateChanged(true, pending);
                    else if (--pending == 0) {
                        deleteFiles();
                    }
                    break;
                case "COMPLETED":
                    holder.status.setText(context.getString(R.string.completed));
                    // Decrements before notifying, so a queue of two reports 1 after the first
                    // completion and 0 after the second.
                    pending -= 1;
                    if (!cancelled)
                        listener.onStateChanged(false, pending);
                    else if (pending == 0) {
                        deleteFiles();
                    }
                    break;
                default:
                    holder.status.setText(context.getString(R.string.connecting));
            }
            // Progress arrives as 0 to 100 from the task; for example, 42 sets the bar to 42 and
            // the text to "42%".
            holder.progressBar.setProgress((int) progress);
            progressText = progress + "%";
            progressTexts.put(task, progressText);
            holder.percent.setText(progressText);
        });
        task.start();
    }

    /**
     * Marks the queue cancelled and unregisters every task URL, so later ERROR or COMPLETED
     * reports lead to deleteFiles instead of the listener; running downloads keep going.
     */
    public void cancelAll() {
        cancelled = true;
        for (DownloadTask task : tasks) {
            removeKey(task.getUrl());
        }
    }

    public ArrayList<DownloadTask> getTasks() {
        return tasks;
    }

    public void setListener(QueueListener listener) {
        this.listener = listener;
    }
}
