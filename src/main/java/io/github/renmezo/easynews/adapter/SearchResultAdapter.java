/*
 * Lists search suggestions or past queries, one label and icon per row. The caller supplies the
 * whole list through setHistory, and a single flag there decides whether every row counts as
 * history. Taps go back to the listener with the query and that same flag.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchHistoryHolder> {
    private Context context;
    private OnHistoryClickListener listener;
    /**
     * Owned by the adapter; setHistory copies into it and never keeps the caller's list.
     */
    private List<String> history = new ArrayList<>();
    /**
     * Applies to every row at once; it picks the icon and is passed back on click.
     */
    private boolean showHistory = false;

    public SearchResultAdapter(Context context, OnHistoryClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public SearchHistoryHolder onCreateViewHolder(ViewGroup parent, int vType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false);
        return new SearchHistoryHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SearchHistoryHolder holder, int pos) {
        final String query = history.get(pos);
        holder.label.setText(query);
        // Four icons: night mode picks the dark or light set, and showHistory picks history or
        // search within it.
        if (UiUtils.isNightMode()) {
            if (showHistory) {
                holder.icon.setImageResource(R.drawable.ic_history_holo_dark);
            } else {
                holder.icon.setImageResource(R.drawable.ic_search);
            }
        } else {
            if (showHistory) {
                holder.icon.setImageResource(R.drawable.ic_history_holo_light);
            } else {
                holder.icon.setImageResource(R.drawable.ic_search_holo_light);
            }
        }

        // query and showHistory are read when the row is bound, so a tap reports the values
        // current at that bind.
        holder.rootView.setOnClickListener(v -> {
            listener.onHistoryClick(query, showHistory);
        });
    }

    /**
     * Clears before adding, so the list is replaced, not extended; an empty list gives zero rows.
     * The full refresh redraws every icon, because the flag covers all rows.
     */
    public void setHistory(List<String> data, boolean isHistory) {
        history.clear();
        history.addAll(data);
        showHistory = isHistory;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return history.size();
    }

    class SearchHistoryHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final ImageButton icon;
        final TextView label;

        SearchHistoryHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            icon = (ImageButton) itemView.findViewById(R.id.index);
            label = (TextView) itemView.findViewById(R.id.text);
        }
    }

    public interface OnHistoryClickListener {
        void onHistoryClick(String query, boolean fromHistory);
    }
}
