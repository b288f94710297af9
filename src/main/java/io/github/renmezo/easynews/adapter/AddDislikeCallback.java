/*
 * Handles the server reply to disliking a lesson. On error it shows the message and makes the
 * dislike button clickable again so the user can retry. On success it increments the count and
 * caches a record with liked set to false, so the next bind treats the row as disliked and routes
 * the button to withdrawal. It then sets the filled icon and calls notifyItemChanged with the
 * adapter position.
 */
package io.github.renmezo.easynews.adapter;

import androidx.core.content.res.ResourcesCompat;

import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.lessonfavorite.Lesson;

class AddDislikeCallback implements LikeApi.LikeActionCallback {
    final LessonAdapter adapter;
    final Lesson lesson;
    final LessonAdapter.LessonViewHolder holder;
    final int position;

    AddDislikeCallback(LessonAdapter adapter, Lesson lesson, LessonAdapter.LessonViewHolder holder, int position) {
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
        lesson.setDislikeCount(lesson.getDislikeCount() + 1);
        adapter.cacheLikeState(lesson, false);
        holder.dislikesButton.setIcon(
                ResourcesCompat.getDrawable(adapter.context.getResources(), R.drawable.ic_dislike, null));
        adapter.notifyItemChanged(position);
    }
}
