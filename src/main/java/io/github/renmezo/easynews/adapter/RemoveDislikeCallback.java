/*
 * Handles the server reply to withdrawing a dislike from a lesson row. On success it decrements
 * the dislike count and drops the lesson from likeStates, so the next bind shows the no-vote
 * state. It then resets the icon and calls the adapter's notifyItemChanged with the adapter
 * position. On error it shows the message and makes the button clickable again.
 */
package io.github.renmezo.easynews.adapter;

import androidx.core.content.res.ResourcesCompat;

import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.lessonfavorite.Lesson;

class RemoveDislikeCallback implements LikeApi.LikeStatusCallback {
    final LessonAdapter adapter;
    final Lesson lesson;
    final LessonAdapter.LessonViewHolder holder;
    final int position;

    RemoveDislikeCallback(LessonAdapter adapter, Lesson lesson, LessonAdapter.LessonViewHolder holder, int position) {
        this.adapter = adapter;
        this.lesson = lesson;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void err(String err) {
        UiUtils.showToast(err, Toast.LENGTH_SHORT);
        holder.dislikesButton.setClickable(true);
    }

    @Override
    public void suc(String jsonStr) {
        lesson.setDislikeCount(lesson.getDislikeCount() - 1);
        adapter.likeStates.remove(lesson.getId());
        holder.dislikesButton.setIcon(ResourcesCompat.getDrawable(adapter.context.getResources(), R.drawable.ic_dislike_ph, null));
        // position counts banner rows too, matching what the RecyclerView passed to
        // onBindViewHolder.
        adapter.notifyItemChanged(position);
    }
}
