/*
 * Lists downloaded feeds from the feed content provider, newest first, and lets the user select
 * several by long press and delete them. Deleting removes each feed's row and its stored files.
 * Every touch on the RecyclerView goes through onInterceptTouchEvent to a gesture detector. A long
 * press starts an action mode with this fragment as its callback and puts the adapter into
 * selection mode. feeds is refilled by loadFeeds on view creation and after each deletion. context
 * comes from onAttach and the views from onCreateView, and both must exist before onViewCreated
 * builds the list.
 */
package io.github.renmezo.easynews.feedsheet;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.data.provider.FeedTable;
import io.github.renmezo.easynews.adapter.DownloadedFeedAdapter;

import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback {
    private RecyclerView recyclerView;
    private DownloadedFeedAdapter feedAdapter;
    private GestureDetectorCompat gestureDetector;
    private ArrayList<FeedItem> feeds = new ArrayList<>();
    private ImageView emptyView;
    private FrameLayout adPlaceholder;
    private Context context;
    private AppCompatActivity activity;
    private ActionMode actionMode;

    /**
     * Gives a menu item's icon the colour named by the resource id. onCreateActionMode uses it for
     * the delete icon. The item must already have an icon.
     */
    public static void tintMenuItemIcon(Context context, MenuItem item, int id) {
        Drawable normalDrawable = item.getIcon();
        Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context, id));

        item.setIcon(wrapDrawable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner ad is requested again on every onResume, into the placeholder found in
        // onCreateView.
        AdLoader.showBannerAd(context, adPlaceholder);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The long-press handler uses activity to start the action mode, so it is set here before
        // any touch can arrive.
        activity = (AppCompatActivity) getActivity();
        setupRecyclerView();
        loadFeeds();
    }

    protected void setupRecyclerView() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        feedAdapter = new DownloadedFeedAdapter(context, this);

        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnItemTouchListener(this);
        // The detector receives every touch from onInterceptTouchEvent, and FeedGestureListener
        // acts only on long presses.
        gestureDetector = new GestureDetectorCompat(context, new FeedGestureListener());

    }
    /**
     * Queries every feed row with no filter, sorted by date descending, and rebuilds feeds from
     * the cursor in onSuccess. onViewCreated calls it, and so does each successful delete. Errors
     * are ignored.
     */
    public void loadFeeds() {

        DatabaseHelper.queryRecords(context,
                FeedTable.CONTENT_URI,
                null,   // projection
                null,   // selection
                null,   // selection args
                "date DESC",   // sort order
                new DatabaseCallback<Cursor>() {
                    @Override
                    public void onSuccess(Cursor cursor) {
                        // The list is cleared first, so a reload after a delete does not append
                        // duplicate rows.
                        feeds.clear();
                        FeedItem feed;
                        if (cursor.moveToFirst()) {
                            do {
                                feed = new FeedItem(cursor);
                                feeds.add(feed);
                            } while (cursor.moveToNext());
                        }

                        // An empty result also shows the empty view.
                        if (feeds.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        feedAdapter.setFeeds(feeds);
                    }

                    @Override
                    public void onError(String msg) {

                    }
                });
    }

    private class FeedGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press while an action mode is open is ignored. A new mode can start only
            // after onDestroyActionMode resets actionMode to null.
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (actionMode != null) {
                return;
            }
            actionMode = activity.startSupportActionMode(DownloadsFragment.this);
            feedAdapter.setSelectionMode(true);
            // The pressed row's adapter position becomes the first toggled selection.
            int position = recyclerView.getChildAdapterPosition(child);
            updateSelection(position);

            super.onLongPress(e);
        }
    }

    /**
     * Toggles one row and titles the action mode with the count followed by the selected_count
     * string. For example, two selected rows give "2 " followed by that string. When the count
     * reaches zero, actionMode.finish() is called instead of retitling.
     */
    public void updateSelection(int position) {
        feedAdapter.toggleSelection(position);

        if (feedAdapter.getSelectedCount() > 0) {
            String title = getString(R.string.selected_count);
            String strTitle = feedAdapter.getSelectedCount() + " " + title;
            actionMode.setTitle(strTitle);
        } else {
            actionMode.finish();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        feedAdapter.setSelectionMode(false);
        feedAdapter.clearSelection();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Adds the player_delete menu and tints its delete icon white.
        mode.getMenuInflater().inflate(R.menu.player_delete, menu);
        MenuItem item = menu.findItem(R.id.menu_delete);
        tintMenuItemIcon(context, item, R.color.white);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // For each selected feed, deletes its row by feed_id. Each successful delete reloads the
        // list, so loadFeeds runs once per removed row. It then deletes the feed's audio, image
        // and video files if present, the saved feed file, and the category directory.
        if (item.getItemId() == R.id.menu_delete) {
            List<FeedItem> selectedFeeds = feedAdapter.getSelectedFeeds();
            for (int i = 0; i <  selectedFeeds.size(); i++) {
                final FeedItem feed = selectedFeeds.get(i);
                // feed is final, so each callback works on its own item while the loop moves on.
                String[] selectionArgs= {feed.getId()};
                DatabaseHelper.deleteRecords(context,
                        FeedTable.CONTENT_URI,
                        "feed_id=?", selectionArgs,
                        new DatabaseCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                                loadFeeds();
                                if (feed.hasAudio()) {
                                    UiUtils.deleteFileInThread(UiUtils.getFilePath(context, feed.getAudioPath()));
                                }
                                if (feed.hasImage()) {
                                    UiUtils.deleteFileInThread(UiUtils.getFilePath(context, feed.getImagePath()));
                                }
                                if (feed.hasVideo()) {
                                    UiUtils.deleteFileInThread(UiUtils.getFilePath(context, feed.getVideoPath()));
                                }
                                // saved feed file
                                String feedPath = FeedHelper.feedFilePath(feed.getChannelId(), feed.getId());
                                UiUtils.deleteDirectory(UiUtils.getFilePath(context, feedPath));

                                String categoryPath = FeedHelper.feedDirectory(feed.getChannelId());
                                String path = UiUtils.getFilePath(context, categoryPath);
                                // The category directory is removed only when
                                // FeedHelper.isDirectoryEmpty reports it empty. Other downloaded
                                // feeds in that category keep it.
                                if (FeedHelper.isDirectoryEmpty(path)) {
                                    UiUtils.deleteDirectory(path);
                                }

                            }

                            @Override
                            public void onError(String msg) {
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                );

            }
            mode.finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every touch reaches the detector. Returning false leaves the event with the
        // RecyclerView, so scrolling and row clicks keep working.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download_feeds, container, false);
        recyclerView = v.findViewById(R.id.download_fragment_recyclerview);
        emptyView = v.findViewById(R.id.list_is_empty);
        adPlaceholder = v.findViewById(R.id.fl_adplaceholder);
        return v;
    }
}
