/*
 * Lists string choices as buttons for a bottom-sheet dialog and reports the tapped index to an
 * ItemSelectListener. The centered flag is fixed at construction and picks a center-aligned or a
 * start-aligned row layout for every row.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;

import java.util.List;

public class DialogItemListeners extends RecyclerView.Adapter<DialogItemListeners.ChoiceViewHolder> {

    class ChoiceViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final Button choiceButton;

        ChoiceViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.choiceButton = itemView.findViewById(R.id.choice);
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    private Context context;
    private List<String> items;
    private boolean centered;
    private ItemSelectListener listener;

    /**
     * items is kept as given, not copied, so later changes to the list show up on the next bind. A
     * null list shows no rows.
     */
    public DialogItemListeners(Context context, List<String> items, boolean centered, ItemSelectListener listener) {
        this.context = context;
        this.items = items;
        this.centered = centered;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, final int position) {
        holder.choiceButton.setText(items.get(position));
        holder.choiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listener is called without a null check, so it must be supplied.
                listener.onItemSelected(position);
            }
        });
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (centered) {
            view = layoutInflater.inflate(R.layout.item_bottom_sheet_list_gravity_center, parent, false);
        } else {
            view = layoutInflater.inflate(R.layout.item_bottom_sheet_list_gravity_start, parent, false);
        }
        return new ChoiceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
}
