/*
 * The podcast categories of PodcastCategoriesSheet: each key's icon and localised name
 * (FavoritesStore.getCategoryIcon / getCategoryName); a tap hands the key to the listener.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.podcast.FavoritesStore;

import java.util.ArrayList;

/**
 * Shows a list of category keys as rows. The adapter keeps the caller's list object as given, so a
 * change to that list shows only after a notify call.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Receives the raw category key, not the localised name shown in the row.
     */
    public interface CategoryListener {
        void onCategorySelected(String key);
    }

    private final Context context;
    private final ArrayList<String> categories;
    private final CategoryListener listener;

    public CategoryAdapter(Context context, ArrayList<String> categories, CategoryListener listener) {
        this.context = context;
        this.categories = categories;
        this.listener = listener;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameView;

        CategoryViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon);
            nameView = itemView.findViewById(R.id.name);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_podcast_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        String key = categories.get(position);
        // -1 marks a key that has no icon; in that case the image view is not touched.
        int icon = FavoritesStore.getCategoryIcon(key);
        if (icon != -1) {
            holder.iconView.setImageResource(icon);
        }
        holder.nameView.setText(FavoritesStore.getCategoryName(context, key));
        // The lambda captures the key, not the position, so the listener gets the key of the row
        // that was bound.
        holder.itemView.setOnClickListener(v -> listener.onCategorySelected(key));
    }

    @Override
    public int getItemCount() {
        // The row count follows the caller's list directly.
        return categories.size();
    }
}
