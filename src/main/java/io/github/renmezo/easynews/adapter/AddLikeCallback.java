/*
 * Handles the server reply to liking a lesson. On error it shows the message and makes the like
 * button clickable again so the user can retry. On success it increments the count and caches a
 * liked record through cacheLikeState, so the next bind switches the button to the withdraw path.
 * It then sets the filled icon and calls notifyItemChanged with the adapter position.
 */
package io.github.renmezo.easynews.adapter;

import androidx.core.content.res.ResourcesCompat;

import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.lessonfavorite.Lesson;

class AddLikeCallback implements LikeApi.LikeActionCallback {
    final LessonAdapter adapter;
    final Lesson lesson;
    final LessonAdapter.LessonViewHolder holder;
    final int position;

    AddLikeCallback(LessonAdapter adapter, Lesson lesson, LessonAdapter.LessonViewHolder holder, int position) {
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
        lesson.setLikeCount(lesson.getLikeCount() + 1);
        adapter.cacheLikeState(lesson, true);
        holder.likesButton.setIcon(
                ResourcesCompat.getDrawable(adapter.context.getResources(), R.drawable.ic_good, null));
        adapter.notifyItemChanged(position);
    }
}
