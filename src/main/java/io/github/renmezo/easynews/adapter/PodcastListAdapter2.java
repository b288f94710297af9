/*
 * Feeds a RecyclerView with podcast rows that arrive in batches. It puts a banner-ad row in front
 * of each batch and an optional loading footer after the last one. Adapter positions mix headers
 * and podcasts, so headerPositions records where each ad row sits and getSectionIndex turns an
 * adapter position back into an index in items. A scroll listener set up in the constructor calls
 * the load-more listener and sets isLoading, which blocks further calls until finishLoading or
 * clearAll clears it. Favorite taps go through PodcastApi with AddFavoriteCallback or
 * RemoveFavoriteCallback, which update favoriteIds and the PodcastFragment callback.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.PodcastPrefs;
import io.github.renmezo.easynews.podcast.ui.PodcastFragment;
import io.github.renmezo.easynews.podcast.ui.PodcastIntroFragment;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PodcastListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Holds the views of one podcast row; the views are looked up once here and reused each time
     * the row is bound again.
     */
    class PodcastViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final ImageView coverImage;
        final TextView titleView;
        final TextView authorView;
        final TextView languageView;
        final TextView favoritesView;
        final ImageButton addButton;
        final ProgressBar progressBar;
        final ImageButton shareButton;
        final TextView categoriesView;

        PodcastViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.coverImage = itemView.findViewById(R.id.image);
            this.titleView = itemView.findViewById(R.id.title);
            this.authorView = itemView.findViewById(R.id.author);
            this.languageView = itemView.findViewById(R.id.language);
            this.favoritesView = itemView.findViewById(R.id.favorites);
            this.addButton = itemView.findViewById(R.id.add);
            this.progressBar = itemView.findViewById(R.id.processing);
            this.shareButton = itemView.findViewById(R.id.share);
            this.categoriesView = itemView.findViewById(R.id.categories);
        }
    }

    /**
     * Row for the banner ad placed at each header position; the ad is loaded into adPlaceholder on
     * bind.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout adPlaceholder;

        AdViewHolder(View view) {
            super(view);
            this.adPlaceholder = view.findViewById(R.id.fl_adplaceholder);
        }
    }

    /**
     * Footer row shown after the last batch when a footer was requested; it has no views to bind.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Implemented by the owner to fetch the next page, which it hands back through addItems.
     */
    public interface OnLoadMoreListener {
        void onLoadMore ();
    }
    
    /**
     * Margin added to lastVisibleItem in the scroll check.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, firstVisibleItem;
    /**
     * Set when a load-more request fires and cleared by finishLoading or clearAll; while it is
     * true the scroll listener makes no new request.
     */
    private boolean isLoading;
    private List<Podcast> items = new ArrayList<>();
    PodcastFragment callback;
    Context context;
    private boolean showFooter;
    /**
     * Ids of the podcasts the user has favorited. It is package-visible so the favorite callbacks
     * can add and remove ids after the server answers.
     */
    Set<String> favoriteIds = new HashSet<>();
    /**
     * Adapter positions of the ad rows, one per batch, appended in rising order by addItems.
     */
    private ArrayList<Integer> headerPositions = new ArrayList<>();

    /**
     * Counts the header rows before position, which gives the offset to subtract to reach items.
     * Example: with headers at [0, 11], position 5 stops at 11 and returns 1, so the item index is
     * 4; position 12 passes both and returns 2, so the item index is 10. A header equal to
     * position is not counted, so position should be a podcast row.
     */
    private int getSectionIndex(int position) {
        int i = 0;
        for (int pos : headerPositions) {
            if (pos >= position) {
                return i;
            }
            i++;
        }
        return headerPositions.size();
    }

    /**
     * Fills a podcast row. originPosition indexes items, while position is the adapter position,
     * headers included, that the favorite callbacks later use to refer back to the row.
     */
    private void bindPodcast(final PodcastViewHolder holder, int originPosition, int position) {
        final Podcast podcast = items.get(originPosition);

        // A random placeholder color shows until a cover image loads over it, or stays if none
        // does.
        holder.coverImage.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));

        // Rows without an image URL keep only the placeholder color.
        if (podcast.getImageUrl() != null && !podcast.getImageUrl().isEmpty()) {
            RequestCreator request = Picasso.get().load(podcast.getImageUrl());
            request.fit();
            request.centerCrop();
            request.into(holder.coverImage);
        } else {
            Picasso.get().cancelRequest(holder.coverImage);
            holder.coverImage.setImageDrawable(null);
        }

        holder.titleView.setText(podcast.getTitle());

        // An empty author or language hides its line with GONE so it takes no space. The text goes
        // through Html.fromHtml, so the string resource may carry markup.
        if (!podcast.getAuthor().isEmpty()) {
            holder.authorView.setVisibility(View.VISIBLE);
            holder.authorView.setText(Html.fromHtml(context.getString(R.string.author, podcast.getAuthor())));
        } else
            holder.authorView.setVisibility(View.GONE);

        if (!podcast.getLanguage().isEmpty()) {
            holder.languageView.setVisibility(View.VISIBLE);
            holder.languageView.setText(Html.fromHtml(context.getString(R.string.language, podcast.getLanguage())));
        } else
            holder.languageView.setVisibility(View.GONE);

        if (podcast.getCategories().length == 0)
            holder.categoriesView.setVisibility(View.GONE);
        else{
            holder.categoriesView.setVisibility(View.VISIBLE);
            // Example: categories {a, b, c, d} render as "#a #b #c " and d is dropped.
            StringBuilder cat = new StringBuilder();

            for (int i = 0; i < podcast.getCategories().length; i++) {
                // display 3 categories only
                if (i > 2) {
                    break;
                }
                cat.append("#").append(podcast.getCategories()[i]).append(" ");
            }

            holder.categoriesView.setText(Html.fromHtml(cat.toString()));
        }
        
        // Favorites count
        String favorites = Integer.toString(podcast.getFavorites());
        holder.favoritesView.setText(favorites);

        // The progress bar and button are reset on every bind. A click hides the button and shows
        // the bar, and the holder may be reused for another podcast.
        holder.progressBar.setVisibility(View.GONE);
        holder.addButton.setVisibility(View.VISIBLE);

        // The icon and click action follow favoriteIds, not the Podcast object, so a bind after a
        // callback has updated the set picks the right state.
        if (favoriteIds.contains(podcast.getUrl())) {
            holder.addButton.setImageResource(R.drawable.ic_list_added_holo_dark);
            // Inside the lambda, this is the adapter; the callback uses it to update favoriteIds
            // and the row at position.
            holder.addButton.setOnClickListener(view -> {
                holder.addButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                PodcastApi.disfavor(context,
                        NetworkUtils.getSessionId(context),
                        podcast.getUrl(),
                        new RemoveFavoriteCallback(this, podcast, position));
            });
        } else {
            holder.addButton.setImageResource(R.drawable.ic_list_add_holo_dark);
            holder.addButton.setOnClickListener(view -> {
                // Favoriting proceeds only when CoinUtils.canTranslate allows it. Otherwise the
                // click does nothing and no spinner is shown.
                if (CoinUtils.canTranslate(context)) {
                    holder.addButton.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    PodcastApi.favorite(context,
                            NetworkUtils.getSessionId(context),
                            podcast.getUrl(),
                            new AddFavoriteCallback(this, podcast, position));
                }

            });
        }

        // The shared text is the title, a colon and the podcast id.
        holder.shareButton.setOnClickListener(view -> {UiUtils.shareText(context, podcast.getTitle()+": "+podcast.getUrl());});
        // Tapping the row opens the intro sheet and stores this podcast as the intro in
        // PodcastPrefs.
        holder.itemView.setOnClickListener(view -> {
            showIntroSheet(podcast);
            PodcastPrefs.setIntro(context, podcast);
        });
    }

    /**
     * Opens the intro bottom sheet with the podcast's current favorite state. The lambda given to
     * it refreshes favorites, dashboard and player on the PodcastFragment. context must be a
     * MainActivity, or the cast throws ClassCastException.
     */
    private void showIntroSheet(Podcast podcast) {
        PodcastIntroFragment.newInstance(
                podcast,
                favoriteIds.contains(podcast.getUrl()),
                callback,
                () -> {
                    callback.refreshFavorites();
                    callback.refreshDashboard();
                    callback.refreshPlayer();
                }).show(((MainActivity) context).getSupportFragmentManager(), "io.github.renmezo.easynews.ui.fragment.podcast.PodcastIntroBottomSheetFragment");
    }

    /**
     * Scroll-based loading is set up only for a LinearLayoutManager; with any other layout
     * manager, this adapter never calls onLoadMoreListener.
     */
    public PodcastListAdapter2(Context context,
                               PodcastFragment callback,
                               RecyclerView recyclerView,
                               final OnLoadMoreListener onLoadMoreListener) {
        this.context = context;
        this.callback = callback;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager){
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    firstVisibleItem = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // isLoading is set before the listener is called, so later scroll events skip
                    // the request until finishLoading or clearAll resets it. A null listener still
                    // leaves isLoading set.
                    if (!isLoading && firstVisibleItem <= lastVisibleItem+ visibleThreshold) {
                        isLoading = true;
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    /**
     * Appends a batch behind a new header row. Example: 10 items and one header already present
     * give initialSize 11, so the new header sits at 11 and the new podcasts start at 12.
     * notifyItemRangeInserted is called with initialSize and the number of rows the list grew by.
     * addFooter also replaces showFooter for the whole list.
     */
    public void addItems(List<Podcast> items, boolean addFooter){
        int oldItemCount = getItemCount();
        showFooter = addFooter;
        int initialSize = this.items.size()+headerPositions.size();
        if (initialSize == 0) {
            this.headerPositions.add(0);
        } else {
            this.headerPositions.add(initialSize);
        }
        // items holds only podcasts, in arrival order; header rows exist only as entries in
        // headerPositions.
        this.items.addAll(this.items.size(), items);

        this.notifyItemRangeInserted(initialSize, getItemCount() - oldItemCount);

    }

    /**
     * Returns the live list, not a copy, so any change the caller makes changes what the adapter
     * shows.
     */
    public List<Podcast> getItems() {
        return items;
    }

    /**
     * Resets every piece of state, including isLoading, so the next scroll can request a fresh
     * first page, and tells the list its rows are gone.
     */
    public void clearAll(){
        items.clear();
        favoriteIds.clear();
        headerPositions.clear();
        showFooter = false;
        isLoading = false;
        notifyDataSetChanged();
    }

    public void finishLoading() {
        isLoading = false;
    }

    public void startLoading() {
        isLoading = true;
    }

    /**
     * Replaces the whole set; podcasts whose ids are not in list get the add icon on their next
     * bind.
     */
    public void setFavoriteIds(String[] list) {
        this.favoriteIds = new HashSet<>(Arrays.asList(list));
    }

    @Override
    public int getItemCount() {
        // An empty items list reports no rows even if header positions remain. Example: 10 items,
        // one header and a footer give 12 rows.
        if (items.size() == 0)
            return 0;

        if (showFooter)
            return items.size() + headerPositions.size() + 1;
        else
            return items.size() + headerPositions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is the footer, used only for the last row when showFooter is set; 1 is an ad header; 2
        // is a podcast. The footer check comes first, so it wins over a header at the same
        // position.
        if (showFooter && (position+1) == getItemCount()) {
            return 0;
        } else if (headerPositions.contains(position)) {
            return 1;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer type 0 needs no binding. Podcast rows subtract the headers before them to
        // find their item.
        switch (holder.getItemViewType()) {
            case 1:
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                AdLoader.showBannerAd(context, adViewHolder.adPlaceholder);
                break;
            case 2:
                int sectionIndex = getSectionIndex(position);
                bindPodcast((PodcastViewHolder)holder, position-sectionIndex, position);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Any type other than 0 and 1 inflates a podcast row, which matches type 2 from
        // getItemViewType.
        switch (viewType) {
            case 0:
                View loadingView = layoutInflater.inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(loadingView);
            case 1:
                View adView = layoutInflater.inflate(R.layout.item_ads_banner, parent, false);
                return new AdViewHolder(adView);
            default:
                View view = layoutInflater.inflate(R.layout.item_podcasts_intro_list, parent, false);
                return new PodcastViewHolder(view);
        }
    }
    
}
