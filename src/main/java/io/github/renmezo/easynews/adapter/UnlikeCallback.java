/*
 * Handles the answer to an unlike request for one comment row. On failure it shows the message
 * and makes the like button clickable again. On success it takes one off the comment's like
 * count, drops the adapter's like record for threadKey, shows the empty like icon and redraws the
 * row.
 */
package io.github.renmezo.easynews.adapter;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.utils.comments.Comment;

class UnlikeCallback implements LikeApi.LikeStatusCallback {
  final CommentsAdapter adapter;
  final Comment comment;
  final String threadKey;
  final CommentsAdapter.CommentHolder holder;
  final int position;

  UnlikeCallback(
      CommentsAdapter adapter,
      Comment comment,
      String threadKey,
      CommentsAdapter.CommentHolder holder,
      int position) {
    this.adapter = adapter;
    this.comment = comment;
    this.threadKey = threadKey;
    this.holder = holder;
    this.position = position;
  }

  @Override
  public void err(String msg) {
    UiUtils.showSnackbar(msg);
    holder.likeButton.setClickable(true);
  }

  @Override
  public void suc(String msg) {
    comment.setLikes(comment.getLikes() - 1);
    adapter.likeStates.remove(threadKey);
    holder.likeButton.setImageResource(R.drawable.ic_good_ph);
    // The redraw runs onBindViewHolder again; with no record under threadKey, that method takes
    // its not-liked branch and attaches the like listener. position is the one captured when the
    // click was bound.
    adapter.notifyItemChanged(position);
  }
}
