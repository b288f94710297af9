/*
 * Handles the server reply to withdrawing a like from a lesson row. On success it decrements the
 * like count and drops the lesson from likeStates, so the next bind shows the no-vote state. It
 * then resets the icon and calls the adapter's notifyItemChanged with the adapter position. On
 * error it shows the message and makes the button clickable again.
 */
package io.github.renmezo.easynews.adapter;

import androidx.core.content.res.ResourcesCompat;

import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.lessonfavorite.Lesson;

class RemoveLikeCallback implements LikeApi.LikeStatusCallback {
    final LessonAdapter adapter;
    final Lesson lesson;
    final LessonAdapter.LessonViewHolder holder;
    final int position;

    RemoveLikeCallback(LessonAdapter adapter, Lesson lesson, LessonAdapter.LessonViewHolder holder, int position) {
        this.adapter = adapter;
        this.lesson = lesson;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void err(String err) {
        UiUtils.showToast(err, Toast.LENGTH_SHORT);
        holder.likesButton.setClickable(true);
    }

    @Override
    public void suc(String jsonStr) {
        lesson.setLikeCount(lesson.getLikeCount() - 1);
        adapter.likeStates.remove(lesson.getId());
        holder.likesButton.setIcon(ResourcesCompat.getDrawable(adapter.context.getResources(), R.drawable.ic_good_ph, null));
        // position is the adapter position, banners included, not the index into the lesson list.
        adapter.notifyItemChanged(position);
    }
}
