/*
 * Feeds a RecyclerView with a mixed list of lesson rows, ad banner rows and an optional trailing
 * loading row, and wires each lesson row's like, dislike, comment and tap actions. Lessons live in
 * `lessons`, while banner rows are tracked only as adapter positions in `headerPositions`, so a
 * position from the RecyclerView is turned into a lesson index by subtracting the banners before
 * it. The scroll listener set up in the constructor raises `loadingMore` and asks the
 * LoadMoreListener for another page when the last visible row nears the end. The caller then adds
 * rows with addLessons and clears the flag with endLoadingMore. Vote state per lesson id is kept
 * in `likeStates`, filled in bulk by setLikeStates and updated by the like callbacks after each
 * server reply.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import androidx.core.content.res.ResourcesCompat;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.likes.LikeRecord;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.lessonfavorite.Lesson;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.lessonsheet.LessonClassesSheet;
import io.github.renmezo.easynews.ui.activity.CommentActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int TYPE_LOADING = 0;
    private static final int TYPE_BANNER = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Lesson data in display order without banner or loading rows; an index here is the "adjusted"
     * position used by bindLessonView, showClassesDialog and openComments.
     */
    private List<Lesson> lessons = new ArrayList<>();
    /**
     * Keyed by lesson id, which setLikeStates takes from each record's thread id. An entry means
     * the user already liked or disliked that lesson, and no entry means no vote yet. It is
     * package-visible so the like callbacks can drop entries.
     */
    Map<String, LikeRecord> likeStates = new HashMap<>();

    /**
     * Set while a page request is pending so that further scroll events do not call onLoadMore
     * again; only endLoadingMore or clearLessons clear it.
     */
    private boolean loadingMore;
    /**
     * How close to the end the last visible row must be before more is loaded. With 1 and 20 rows,
     * loading starts once position 19 is visible, because 20 <= 19 + 1.
     */
    private int visibleThreshold = 1;
    private int lastVisiblePosition;
    private int totalItemCount;

    /**
     * When true, getItemCount adds one extra row at the end, and getItemViewType reports that row
     * as TYPE_LOADING.
     */
    private boolean hasHeaderItem;

    //storing positions of the ad banner views
    private ArrayList<Integer> headerPositions = new ArrayList<>();

    /**
     * Used for inflating, resources, strings and starting activities. showClassesDialog casts it
     * to MainActivity, so lesson rows can only be tapped safely when the adapter was built with
     * that activity.
     */
    Context context;

    public LessonAdapter(final Context context, RecyclerView recyclerView, LoadMoreListener listener) {
        this.context = context;

        // The listener is attached only if a LinearLayoutManager is already set on the
        // RecyclerView; with any other layout manager, or none, onLoadMore is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Both values are refreshed from layoutManager on every scroll event and feed
                    // the threshold test below.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    // The flag is raised before the listener runs, so scrolls during the load are
                    // ignored. It stays raised until endLoadingMore is called, so a load that
                    // never ends that way stops all further paging.
                    if (!loadingMore && (totalItemCount <= (lastVisiblePosition + visibleThreshold))) {
                        loadingMore = true;
                        // The listener may be null; the flag is still raised in that case.
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    // number of banner rows placed before the given adapter position
    private int countHeadersBefore(int position) {
        int bannerCount = 0;
        // Relies on headerPositions being ascending, which addLessons keeps by always appending a
        // position at the current end. The loop stops at the first banner at or after the
        // position. With banners at 0 and 11, position 12 counts 2, giving lesson index 10.
        for (int bannerPos : headerPositions) {
            if (bannerPos >= position) {
                break;
            }
            bannerCount++;
        }
        return bannerCount;
    }

    /**
     * Views of one lesson row. The fields are package-visible so the like callbacks can change the
     * button icons directly.
     */
    class LessonViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final ImageView lessonImage;
        final ImageView freeBadge;
        final TextView lessonTitle;
        final TextView lessonInfo;
        final TextView lessonDesc;
        final MaterialButton likesButton;
        final MaterialButton commentsButton;
        final MaterialButton dislikesButton;

        LessonViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            lessonImage = (ImageView) itemView.findViewById(R.id.lesson_image);
            freeBadge = (ImageView) itemView.findViewById(R.id.free_badge);
            lessonTitle = (TextView) itemView.findViewById(R.id.lesson_title);
            lessonInfo = (TextView) itemView.findViewById(R.id.lesson_info);
            lessonDesc = (TextView) itemView.findViewById(R.id.lesson_desc);
            likesButton = (MaterialButton) itemView.findViewById(R.id.likes);
            commentsButton = (MaterialButton) itemView.findViewById(R.id.comments);
            dislikesButton = (MaterialButton) itemView.findViewById(R.id.dislikes);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View view) {
            super(view);
        }
    }

    class AdBannerViewHolder extends RecyclerView.ViewHolder {
        /**
         * The frame that AdLoader.showBannerAd fills when a banner row is bound.
         */
        final FrameLayout adContainer;

        AdBannerViewHolder(View view) {
            super(view);
            this.adContainer = (FrameLayout) view.findViewById(R.id.fl_adplaceholder);
        }
    }

    /**
     * adjustedPosition indexes `lessons`, and originalPosition is the adapter position. The like
     * callbacks get originalPosition so they refresh the right row, while comments and the classes
     * sheet use adjustedPosition to look up the lesson. Every listener is set again on each bind
     * because holders are reused for other lessons.
     */
    private void bindLessonView(LessonViewHolder holder, int adjustedPosition, int originalPosition) {
        final Lesson lesson = lessons.get(adjustedPosition);

        try {
            // The image name is URL-encoded as UTF-8 before it is appended to the base URL, so
            // spaces or other reserved characters in a file name do not break the request.
            String lessonImgUrl = ApiConfig.lessonBaseUrl
                    + URLEncoder.encode(lesson.getImageName(), "UTF-8").replace("+", "%20");
            RequestCreator picassoInstance = Picasso.get().load(lessonImgUrl);
            picassoInstance.placeholder(R.drawable.placeholder);
            picassoInstance.fit();
            picassoInstance.centerCrop();
            picassoInstance.into(holder.lessonImage);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Visibility is set in both branches, since a reused holder may still show the badge from
        // an earlier lesson.
        if (lesson.isFree()) {
            holder.freeBadge.setVisibility(View.VISIBLE);
        } else {
            holder.freeBadge.setVisibility(View.GONE);
        }

        holder.lessonTitle.setText(lesson.getTitle());

        long postTime;

        // Timestamps are in seconds, which is why they are multiplied by 1000 below. An updated
        // time of 0 is taken as "never updated", so the creation time is shown instead.
        if (lesson.getUpdatedAt() != 0) {
            postTime = lesson.getUpdatedAt();
        } else {
            postTime = lesson.getCreatedAt();
        }

        CharSequence timePassed = DateUtils.getRelativeTimeSpanString(
                postTime * 1000L,
                System.currentTimeMillis(),
                0,
                DateUtils.FORMAT_ABBREV_RELATIVE);
        // R.string.lesson_info takes four format arguments in this order: creator, relative time,
        // class count and level. The result is parsed as HTML, so the resource may carry markup.
        String lessonInfo = context.getString(
                R.string.lesson_info,
                lesson.getAuthorName(),
                timePassed.toString(),
                lesson.getClassCount(),
                lesson.getLevel());
        holder.lessonInfo.setText(Html.fromHtml(lessonInfo));
        holder.lessonDesc.setText(lesson.getDescription());

        // Counts are turned into strings first, because passing a bare int to setText would be
        // read as a string resource id.
        String likeNum = "" + lesson.getLikeCount();
        holder.likesButton.setText(likeNum);

        String dislikeNum = "" + lesson.getDislikeCount();
        holder.dislikesButton.setText(dislikeNum);

        String commentNum = "" + lesson.getCommentCount();
        holder.commentsButton.setText(commentNum);

        holder.commentsButton.setOnClickListener(v -> {
            openComments(adjustedPosition);
        });

        // There are three states: liked, disliked and no record. In the liked and disliked states
        // the other button only shows a toast, so a user must withdraw one vote before casting the
        // opposite one.
        if (likeStates.containsKey(lesson.getId())) {
            //Relationship established
            final LikeRecord likeRecord = likeStates.get(lesson.getId());

            if (likeRecord != null && likeRecord.isLike()) {
                //liked
                holder.likesButton.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_good, null));
                holder.dislikesButton.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_dislike_ph, null));

                holder.likesButton.setOnClickListener(v -> {
                    // The button is made unclickable until the server answers, so a double tap
                    // cannot send a second delete.
                    holder.likesButton.setClickable(false);
                    LikeApi.fetchLikeStatus(context, likeRecord.getDlikeId(),
                            new RemoveLikeCallback(this, lesson, holder, originalPosition));
                });

                holder.dislikesButton.setOnClickListener(v ->
                        UiUtils.showToast(
                                UiUtils.getString2(R.string.please_cancel_like_first), Toast.LENGTH_SHORT
                        )
                );

            } else if (likeRecord != null && !likeRecord.isLike()) {
                //dislike
                holder.likesButton.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_good_ph, null));
                holder.dislikesButton.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_dislike, null));

                holder.likesButton.setOnClickListener(v ->
                        UiUtils.showToast(
                                UiUtils.getString2(R.string.please_cancel_dislike_first), Toast.LENGTH_SHORT
                        )
                );

                holder.dislikesButton.setOnClickListener(v -> {
                    // Same guard as the like button above: one pending delete at a time.
                    holder.dislikesButton.setClickable(false);
                    LikeApi.fetchLikeStatus(context, likeRecord.getDlikeId(),
                            new RemoveDislikeCallback(this, lesson, holder, originalPosition));
                });
            }

        } else {
            //No relationship yet, first time interaction
            holder.likesButton.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_good_ph, null));

            holder.likesButton.setOnClickListener(v -> {
                // Disabled until the reply arrives. AddLikeCallback re-enables it only on error.
                holder.likesButton.setClickable(false);
                LikeApi.setLike(context, lesson.getId(), "LESSON", "",
                        true, new AddLikeCallback(this, lesson, holder, originalPosition));
            });

            holder.dislikesButton.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_dislike_ph, null));
            holder.dislikesButton.setOnClickListener(v -> {
                holder.dislikesButton.setClickable(false);
                LikeApi.setLike(context, lesson.getId(), "LESSON", "",
                        false, new AddDislikeCallback(this, lesson, holder, originalPosition));
            });
        }

        // A tap anywhere else on the row opens the lesson's class list sheet.
        holder.itemView.setOnClickListener(view -> {
            showClassesDialog(adjustedPosition);
        });
    }

    /**
     * Builds a local record after a successful post, so later binds show the voted state without
     * fetching votes again. The user id comes from UserManager and the type is "LESSON".
     */
    final void cacheLikeState(Lesson lesson, boolean liked) {
        LikeRecord likeRecord = new LikeRecord(NetworkUtils.getAccount(context).getUserId(),
                lesson.getId(), "LESSON", 0, liked);

        // Replaces any earlier record for the same lesson id.
        likeStates.put(lesson.getId(), likeRecord);
    }

    private void showClassesDialog(int adjustedPosition) {
        Lesson lesson = lessons.get(adjustedPosition);

        LessonClassesSheet lessonClassesSheet = LessonClassesSheet.newInstance(lesson);

        // The cast throws ClassCastException if the context is not a MainActivity. The fixed tag
        // string is handed to show along with the activity's fragment manager.
        lessonClassesSheet.show(
                ((MainActivity) context).getSupportFragmentManager(),
                "io.github.renmezo.easynews.ui.fragment.lessons.ClassesListBottomSheetFragment");
    }

    private void openComments(int adjustedPosition) {
        Lesson lesson = lessons.get(adjustedPosition);

        // Passes the lesson id as the thread, its current comment count, the type "LESSON" and a
        // MODEL value of 1 as extras for CommentActivity.
        Intent commentActivity = new Intent(context, CommentActivity.class);
        commentActivity.putExtra("THREAD_ID", lesson.getId());
        commentActivity.putExtra("COMMENT_NUM", lesson.getCommentCount());
        commentActivity.putExtra("COMMENT_TYPE", "LESSON");
        commentActivity.putExtra("MODEL", 1);

        context.startActivity(commentActivity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's type, read through getItemViewType(), picks the binding. Loading rows have
        // nothing to bind, so they have no case.
        switch (holder.getItemViewType()) {
            case TYPE_ITEM:
                // Banner rows occupy adapter positions, so they are subtracted to find the lesson
                // index. With banners at 0 and 11, position 5 maps to lesson 4 and position 15 to
                // lesson 13.
                int bannersBefore = countHeadersBefore(position);
                bindLessonView((LessonViewHolder) holder, position - bannersBefore, position);
                break;

            case TYPE_BANNER:
                AdBannerViewHolder bannerViewHolder = (AdBannerViewHolder) holder;
                // A new banner load starts every time a banner row is bound, including when it
                // scrolls back into view.
                AdLoader.showBannerAd(context, bannerViewHolder.adContainer);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);

        View view;

        // TYPE_ITEM and any other unknown type reach default and get a lesson row. Where default
        // sits among the case labels does not change the matching.
        switch (viewType) {
            case TYPE_BANNER:
                view = inflater.inflate(R.layout.item_ads_banner, parent, false);
                holder = new AdBannerViewHolder(view);
                break;

            default:
                view = inflater.inflate(R.layout.item_lesson_list, parent, false);
                holder = new LessonViewHolder(view);
                break;

            case TYPE_LOADING:
                view = inflater.inflate(R.layout.item_loading, parent, false);
                holder = new LoadingViewHolder(view);
                break;
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        // With no lessons the list shows nothing, even if banner positions or the loading flag
        // remain.
        if (lessons.size() == 0) {
            return 0;
        } else if (hasHeaderItem) {
            // Example: two pages of 10 put banners at 0 and 11, so 20 lessons + 2 banners + 1
            // loading row = 23 rows, with loading at 22.
            return lessons.size() + headerPositions.size() + 1;
        } else {
            return lessons.size() + headerPositions.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The loading check comes first, so the last row is the loading row even if a banner
        // position matches it.
        if (hasHeaderItem && (position + 1) == getItemCount()) {
            return TYPE_LOADING;

        } else if (headerPositions.contains(position)) {
            return TYPE_BANNER;

        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Each call records one new banner position at the current end of the list, so every page
     * starts with a banner followed by its lessons. For example, the first call with 10 lessons
     * puts a banner at 0 and lessons at 1–10; the next call puts its banner at 10 + 1 = 11.
     */
    public void addLessons(List<Lesson> newLessons, boolean addHeader) {
        // The flag applies to the whole list, not just this batch; a later call with false takes
        // the loading row out of the count.
        int oldItemCount = getItemCount();
        hasHeaderItem = addHeader;

        int numOfLastItems = lessons.size();
        int headerInsertedPosition = numOfLastItems + headerPositions.size();

        if (headerInsertedPosition == 0) {
            headerPositions.add(0);
        } else {
            headerPositions.add(headerInsertedPosition);
        }
        // numOfLastItems equals the current size, so the batch is appended at the end.
        lessons.addAll(numOfLastItems, newLessons);

        // notifyItemRangeInserted gets the new banner's position as the start and the number of
        // rows the list grew by as the count.
        notifyItemRangeInserted(headerInsertedPosition, getItemCount() - oldItemCount);
    }

    /**
     * Returns the live list itself, so a caller's changes alter the adapter's data without any
     * notification.
     */
    public List<Lesson> getLessons() {
        return lessons;
    }

    /**
     * Resets data, banner positions and paging flags, but leaves likeStates as they are, and
     * tells the list its rows are gone.
     */
    public void clearLessons() {
        lessons.clear();
        headerPositions.clear();
        hasHeaderItem = false;
        loadingMore = false;
        notifyDataSetChanged();
    }

    public void setLikeStates(List<LikeRecord> likeRecords) {
        // Records are keyed by thread id, and a later record for the same lesson replaces an
        // earlier one. notifyDataSetChanged() runs once after all are stored, even for an empty
        // list.
        for (int i = 0; i < likeRecords.size(); i++) {
            likeStates.put(likeRecords.get(i).getDlikeId(), likeRecords.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Must be called after each page finishes, successful or not, or the scroll listener will
     * never ask for more.
     */
    public void endLoadingMore() {
        loadingMore = false;
    }

    /**
     * Lets the owner block scroll-triggered loading, for example while a first page is loading.
     */
    public void beginLoadingMore() {
        loadingMore = true;
    }

    /**
     * Called from the scroll listener at most once per loading cycle.
     */
    public interface LoadMoreListener {
        void onLoadMore();
    }
}
