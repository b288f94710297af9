/*
 * Lists wordbook entries with their optional notes, pronounces a word on demand and opens an edit
 * dialog when a row is tapped. Pronunciation goes through Text2SpeechUtils, and WordSpeechCallback
 * writes the returned audio to a file and records it in lastAudioPath and lastSpokenId. A repeated
 * tap on the same word then replays that file through the fragment instead of synthesizing again.
 * The constructor attaches a scroll listener that calls OnLoadMoreListener once and then stays
 * quiet until resetLoading is called. Fields are package-visible because the callback classes read
 * and update them.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ui.wordbook.WordDetailDialog;
import io.github.renmezo.easynews.ui.wordbook.WordbookFragment;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.word.Word;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;

import java.util.ArrayList;

public class WordbookAdapter extends RecyclerView.Adapter<WordbookAdapter.WordViewHolder> {
    Context context;
    ArrayList<Word> words = new ArrayList<>();
    WordbookFragment listener;
    /**
     * Id of the word whose audio is at lastAudioPath. WordSpeechCallback sets both together, and
     * both stay null until the first successful synthesis.
     */
    String lastSpokenId;
    String lastAudioPath;

    class WordViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView wordText;
        final TextView noteText;
        final SpinKitView progress;
        final ImageButton readButton;

        WordViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            wordText = itemView.findViewById(R.id.word);
            noteText = itemView.findViewById(R.id.note);
            progress = itemView.findViewById(R.id.read_processing);
            readButton = itemView.findViewById(R.id.read_word_btn);
            // The icon is chosen once when the holder is created, so a recycled holder keeps the
            // night-mode choice made at that time.
            if(UiUtils.isNightMode()) {
                readButton.setImageResource(R.drawable.ic_playing_holo_dark);
            } else {
                readButton.setImageResource(R.drawable.ic_playing_holo_light);
            }
        }
    }

    @Override
    public void onBindViewHolder(WordViewHolder holder, final int position) {
        final Word feed = words.get(position);
        holder.wordText.setText(feed.getWord());
        // The note line is hidden when the note is empty; getNote is expected to return a non-null
        // string here.
        if(!feed.getNote().isEmpty()) {
            holder.noteText.setVisibility(View.VISIBLE);
            holder.noteText.setText(feed.getNote());
        } else {
            holder.noteText.setVisibility(View.GONE);
        }
        holder.readButton.setOnClickListener(view -> {
            UiUtils.pulseView(holder.readButton, 200);
            // Synthesizes again unless the cached file belongs to this word: after word a1 has
            // been spoken, tapping a1 replays the file, while tapping b2 starts a new request.
            // lastSpokenId is read only once lastAudioPath is non-empty, and both are set at the
            // same time.
            if((lastAudioPath == null || lastAudioPath.isEmpty())|| !lastSpokenId.equals(feed.getId())) {
                // The button is swapped for the spinner until WordSpeechCallback restores them.
                holder.readButton.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
                Text2SpeechUtils.synthesize(context, feed.getWord(), "ja-JP",
                        new WordSpeechCallback(this, feed, holder));
            } else {
                listener.speak(lastAudioPath);
            }

        });

        // The edit and removal callbacks capture the position from this bind, and the context must
        // be an AppCompatActivity for the dialog to be shown.
        holder.itemView.setOnClickListener(view -> WordDetailDialog.newInstance(feed, new WordUpdateCallback(this, position),
                    new ItemRemovalListener(this, position))
                    .show(((AppCompatActivity) context).getSupportFragmentManager(),
                            WordDetailDialog.TAG));
    }

    @Override
    public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.item_wordbook, parent, false);
        return new WordViewHolder(v);
    }

    public void setWords(ArrayList<Word> words) {
        // Keeps the given list reference; WordUpdateCallback later modifies this same list in
        // place.
        this.words = words;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    public WordbookAdapter(Context context, RecyclerView recyclerView,
                           final WordbookFragment listener,
                           final OnLoadMoreListener loadMoreListener) {
        this.context = context;
        this.listener = listener;
        // Load-more is wired only for a LinearLayoutManager; with any other layout manager
        // onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager =
                    (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                                   int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            lastVisibleItem = linearLayoutManager.getItemCount();
                            firstVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                            // The loading flag allows one onLoadMore per batch: it is set before
                            // the call, and the caller must call resetLoading once data arrives,
                            // or no further loads happen.
                            if (!loading
                                    && lastVisibleItem <= firstVisibleItem
                                    + prefetchThreshold) {
                                loading = true;
                                if (loadMoreListener != null) {
                                    loadMoreListener.onLoadMore();
                                }
                            }
                        }
                    });
        }
    }

    private int firstVisibleItem, lastVisibleItem;
    private boolean loading;
    /**
     * Row margin used in the load-more comparison above.
     */
    private int prefetchThreshold = 3;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void resetLoading() {
        loading = false;
    }

    public void setLoading() {
        // Lets the caller block scroll-triggered loads, for example while it fetches data itself.
        loading = true;
    }
}
