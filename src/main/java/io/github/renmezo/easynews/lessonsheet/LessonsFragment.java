/*
 * Shows a paged, pull-to-refresh list of lessons filtered by sort, level and category chips, and
 * opens FavoriteLessonsSheet from the activity's favorites button. Every chip change or pull calls
 * reloadLessons, which clears the adapter and fetches the first page; the adapter's load-more
 * callback fetches the next page only while hasMoreLessons is true. The filters live in sortKey,
 * level and category and are read on each request. After each page it records the server's latest
 * update time and tells MainActivity that the list loaded.
 */
package io.github.renmezo.easynews.lessonsheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.lessonfavorite.Lesson;
import io.github.renmezo.easynews.lessonfavorite.LessonRepository;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.likes.LikeRecord;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.UserLevel;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.adapter.LessonAdapter;

import java.util.List;

public class LessonsFragment extends Fragment {


    private Context context;

    private RecyclerView lessonList;
    private LessonAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    private TextView emptyText;

    private ChipGroup sortGroup;
    private ChipGroup levelGroup;
    private ChipGroup categoryGroup;

    /**
     * 0 means no level filter; 1 to 3 follow the position of the checked level chip.
     */
    private int level;
    /**
     * 0 means no category filter; 1 to 6 follow the position of the checked category chip.
     */
    private int category;
    /**
     * Set from each response and cleared when a next-page request starts, so the load-more
     * callback cannot start a second request before the first returns.
     */
    private boolean hasMoreLessons;

    /**
     * Sort field sent to the server; the first sort chip selects it and the second selects
     * "likes".
     */
    private String sortKey = "last_updated_date";

    /**
     * Likes of type LESSON are fetched only for a logged-in user and handed to
     * adapter.setLikeStates; errors show a short toast.
     */
    private void loadCollections() {
        if (ELer.getInstance().loggedIn) {
            LikeApi.fetchLikes(context, "", "LESSON",
                    new LikeApi.LikesCallback() {
                        @Override
                        public void onLoaded(List<LikeRecord> likes) {
                            adapter.setLikeStates(likes);
                        }

                        @Override
                        public void err(String message) {
                            UiUtils.showToast(message, Toast.LENGTH_SHORT);
                        }
                    });
        }
    }

    private void loadLessons(boolean refreshing) {
        adapter.beginLoadingMore();

        if (refreshing) {
            refreshLayout.setRefreshing(true);
        }

        // These defaults are sent when the adapter is empty or no more pages are known, which is
        // how reloadLessons gets a first page.
        String lastKey = "";
        long latestUpdated = -1;
        int likes = -1;
        // Otherwise the last lesson's id, update date and like count form the cursor, since either
        // sort field may order the results.
        if (adapter.getLessons().size() > 0 && hasMoreLessons) {
            Lesson lastLesson = (Lesson) adapter.getLessons().get(adapter.getLessons().size() - 1);
            lastKey = lastLesson.getId();
            latestUpdated = lastLesson.getUpdatedAt();
            likes = lastLesson.getLikeCount();
            // Cleared now so another load-more event cannot request the same page again before
            // this response arrives.
            hasMoreLessons = false;
        }

        LessonRepository.loadLessons(context,
                sortKey, level, category, lastKey, latestUpdated, likes,
                new LessonRepository.LessonsLoadedCallback() {
                    @Override
                    public void onLessonsLoaded(boolean hasMore, List<Lesson> lessons) {
                        if (refreshing) {
                            refreshLayout.setRefreshing(false);
                        }
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).onListLoaded();

                        syncFavorites();
                        hasMoreLessons = hasMore;
                        if (refreshing) {
                            adapter.clearLessons();
                        }
                        // An empty first page shows the no-match text; any other response hides it.
                        emptyText.setVisibility(refreshing && lessons.isEmpty() ? View.VISIBLE : View.GONE);
                        adapter.addLessons(lessons, hasMore);
                        // Pairs with the beginLoadingMore call at the start of loadLessons.
                        adapter.endLoadingMore();
                    }
                });
    }

    /**
     * Resetting hasMoreLessons along with the cleared adapter makes loadLessons send the
     * first-page defaults.
     */
    private void reloadLessons() {
        adapter.clearLessons();
        hasMoreLessons = false;
        loadLessons(true);
    }

    private void setupList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        lessonList.setLayoutManager(linearLayoutManager);
        lessonList.setHasFixedSize(true);
        // The load-more callback fetches the next page only while hasMoreLessons is true;
        // otherwise it just ends the adapter's loading state.
        adapter = new LessonAdapter(context, lessonList, () -> {
            if (hasMoreLessons) {
                loadLessons(false);
            } else {
                adapter.endLoadingMore();
            }
        });
        lessonList.setAdapter(adapter);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_list,
                container,
                false);

        lessonList = view.findViewById(R.id.recyclerview);

        // The adapter must exist before loadLessons runs at the end of this method.
        setupList();

        refreshLayout = view.findViewById(R.id.swiperefresh_layout);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // A pull reloads from the first page with the current filters.
        refreshLayout.setOnRefreshListener(this::reloadLessons);

        emptyText = view.findViewById(R.id.no_match_doc);

        //Handle sort by choices
        sortGroup = view.findViewById(R.id.sort_by_chip_group);
        sortGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                Chip chip = sortGroup.findViewById(checkedId);

                // The checked sort chip is made unclickable so a tap cannot uncheck it; all the
                // others are re-enabled.
                if (chip != null) {
                    for (int i = 0; i < sortGroup.getChildCount(); i++) {
                        sortGroup.getChildAt(i).setClickable(true);
                    }
                    chip.setClickable(false);
                }

                // Index 0 sorts by update date and 1 by likes; a null chip gives index -1 and
                // keeps the old key.
                switch (group.indexOfChild(chip)) {
                    case 0:
                        sortKey = "last_updated_date";
                        break;
                    case 1:
                        sortKey = "likes";
                        break;
                }

                reloadLessons();
            }
        });
        //Handle level choices
        levelGroup = view.findViewById(R.id.level_chip_group);
        levelGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                Chip chip = group.findViewById(checkedId);

                // Chip position maps to level: index 0 gives 1, 1 gives 2, 2 gives 3; with nothing
                // checked the filter resets to 0.
                if (chip != null && checkedId != View.NO_ID) {
                    switch (group.indexOfChild(chip)) {
                        case 0:
                            level = 1;
                            break;
                        case 1:
                            level = 2;
                            break;
                        case 2:
                            level = 3;
                            break;
                    }
                } else {
                    level = 0;
                }

                reloadLessons();
            }
        });

        //handle category choices
        categoryGroup = view.findViewById(R.id.category_chip_group);
        categoryGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(ChipGroup group, int checkedId) {
                Chip chip = group.findViewById(checkedId);

                // Position n maps to category n + 1 for the six chips; for example, the fourth
                // chip (index 3) gives 4, and nothing checked gives 0.
                if (chip != null && checkedId != View.NO_ID) {
                    switch (group.indexOfChild(chip)) {
                        case 0:
                            category = 1;
                            break;
                        case 1:
                            category = 2;
                            break;
                        case 2:
                            category = 3;
                            break;
                        case 3:
                            category = 4;
                            break;
                        case 4:
                            category = 5;
                            break;
                        case 5:
                            category = 6;
                            break;
                    }
                } else {
                    category = 0;
                }

                reloadLessons();
            }
        });

        // The favorites button belongs to the hosting MainActivity; a tap shows a new
        // FavoriteLessonsSheet under its TAG.
        if (getActivity() != null)
            ((MainActivity)getActivity()).getLessonsFab().setOnClickListener(v ->
                    FavoriteLessonsSheet.newInstance()
                            .show(((MainActivity) context).getSupportFragmentManager(),
                                    FavoriteLessonsSheet.TAG));

        // The first page loads with the refresh spinner shown, and likes load alongside it.
        loadLessons(true);
        loadCollections();
        return view;
    }

    /**
     * Fetches the latest lesson update time from the server and stores it through UserLevel after
     * each page.
     */
    private void syncFavorites() {
        LessonRepository.fetchLatestUpdatedTime(context, latestUpdatedTime -> {
            UserLevel.setLessonLatestUpdatedTime(context, latestUpdatedTime);
        });
    }

}
