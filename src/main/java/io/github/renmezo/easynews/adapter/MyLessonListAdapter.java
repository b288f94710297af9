/*
 * Shows the current user's lessons from a list of lesson ids. Each row loads its lesson through
 * LessonRepository and fills in the image, free badge, title, info line and description when the
 * callback runs. A tap on a loaded row opens the lesson's class list sheet. addLessonIds appends
 * ids and calls notifyDataSetChanged().
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.lessonfavorite.Lesson;
import io.github.renmezo.easynews.lessonfavorite.LessonRepository;
import io.github.renmezo.easynews.lessonsheet.LessonClassesSheet;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class MyLessonListAdapter extends RecyclerView.Adapter<MyLessonListAdapter.MyLessonViewHolder> {
    /**
     * Only ids are stored; lesson data is fetched again on every bind, never cached here.
     */
    private ArrayList<String> lessonIds = new ArrayList<>();
    private Context context;

    public MyLessonListAdapter(Context context) {
        this.context = context;
    }

    class MyLessonViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final ImageView imageView;
        final ImageView freeBadge;
        final TextView titleView;
        final TextView infoView;
        final TextView descView;
        final MaterialButton likesButton;
        final MaterialButton commentsButton;
        final MaterialButton dislikesButton;

        MyLessonViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.imageView = (ImageView) itemView.findViewById(R.id.lesson_image);
            this.freeBadge = (ImageView) itemView.findViewById(R.id.free_badge);
            this.titleView = (TextView) itemView.findViewById(R.id.lesson_title);
            this.infoView = (TextView) itemView.findViewById(R.id.lesson_info);
            this.descView = (TextView) itemView.findViewById(R.id.lesson_desc);
            this.likesButton = (MaterialButton) itemView.findViewById(R.id.likes);
            this.commentsButton = (MaterialButton) itemView.findViewById(R.id.comments);
            this.dislikesButton = (MaterialButton) itemView.findViewById(R.id.dislikes);
        }
    }

    @Override
    public MyLessonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_my_lesson_list, parent, false);

        return new MyLessonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyLessonViewHolder holder, int position) {
        // The id is captured before the asynchronous load, so the callback works on the lesson for
        // this position.
        final String lessonId = lessonIds.get(position);
        holder.itemView.setTag(lessonId);

        LessonRepository.loadLesson(context, lessonId, new LessonRepository.LessonLoadCallback() {
            @Override
            public void onLessonLoaded(Lesson lesson) {
                if (!lessonId.equals(holder.itemView.getTag())) {
                    return;
                }
                // The image name is URL-encoded as UTF-8 so reserved characters in it do not break
                // the URL.
                try {
                    String lessonImgUrl = ApiConfig.lessonBaseUrl +
                            URLEncoder.encode(lesson.getImageName(), "UTF-8").replace("+", "%20");
                    RequestCreator picassoInstance = Picasso.get().load(lessonImgUrl);
                    picassoInstance.placeholder(R.drawable.placeholder);
                    picassoInstance.fit();
                    picassoInstance.centerCrop();
                    picassoInstance.into(holder.imageView);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Set in both branches so a reused row does not keep an earlier lesson's badge.
                if (lesson.isFree()) {
                    holder.freeBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.freeBadge.setVisibility(View.GONE);
                }

                holder.titleView.setText(lesson.getTitle());

                long postTime;

                // Times are in seconds; an updated time of 0 means no update, so the creation time
                // is used.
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

                // Same four-argument format as the main lesson list: creator, relative time, class
                // count, level; the result is parsed as HTML.
                String lessonInfo = context.getString(
                        R.string.lesson_info,
                        lesson.getAuthorName(),
                        timePassed.toString(),
                        lesson.getClassCount(),
                        lesson.getLevel());

                holder.infoView.setText(Html.fromHtml(lessonInfo));
                holder.descView.setText(lesson.getDescription());

                // The tap listener is only set once the lesson has loaded, so tapping before that
                // uses whatever listener the reused holder had, or none.
                holder.itemView.setOnClickListener(view -> {
                    showClassesDialog(lesson);
                });
            }
        });
    }

    private void showClassesDialog(Lesson lesson) {
        LessonClassesSheet lessonClassesSheet = LessonClassesSheet.newInstance(lesson);

        // The context must be a MainActivity, or the cast throws ClassCastException.
        lessonClassesSheet.show(
                ((MainActivity) context).getSupportFragmentManager(),
                "io.github.renmezo.easynews.ui.fragment.lessons.ClassesListBottomSheetFragment");
    }

    @Override
    public int getItemCount() {
        return lessonIds.size();
    }

    /**
     * Appends ids in array order without removing duplicates, then calls notifyDataSetChanged()
     * for the whole list.
     */
    public void addLessonIds(String[] newItems) {
        Collections.addAll(lessonIds, newItems);
        notifyDataSetChanged();
    }
}
