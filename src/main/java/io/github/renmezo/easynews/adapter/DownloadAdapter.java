/*
 * Displays the download queue's tasks, one row per task. The adapter holds no list of its own: it
 * reads the row count from DownloadQueue.getTasks() on every call and hands binding to
 * DownloadQueue.bindView. That method fills the public view fields of FeedViewHolder. Changes to
 * the queue's tasks reach the screen only when this adapter is notified.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.download.DownloadQueue;

/**
 * Adapter listing the tasks of the download queue
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.FeedViewHolder> {

    private final DownloadQueue downloadController;
    private Context context;

    /**
     * View holder class
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {

        /**
         * These fields are public so that DownloadQueue.bindView can set title, status and
         * progress directly.
         */
        public TextView title;
        public TextView status;
        public ProgressBar progressBar;
        public TextView percent;

        FeedViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            status = v.findViewById(R.id.status);
            progressBar = v.findViewById(R.id.progress);
            percent = v.findViewById(R.id.percent);
        }
    }

    public DownloadAdapter(DownloadQueue downloadController, Context context) {
        this.downloadController = downloadController;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, final int position) {
        // The position is used as an index into the queue's tasks, so it depends on getTasks()
        // keeping the same order between the count and the bind.
        downloadController.bindView(holder, position);
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.item_downloader, parent, false);
        return new FeedViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Read fresh on every call, so the row count always reflects the current size of the
        // queue's task list.
        return downloadController.getTasks().size();
    }
}
