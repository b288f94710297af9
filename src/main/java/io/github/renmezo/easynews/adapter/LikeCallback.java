/*
 * Handles the answer to a like request for one comment row. On failure it shows the message and
 * makes the like button clickable again. On success it adds one to the like count, has the adapter
 * store a liked record for the comment and redraws the row.
 */
package io.github.renmezo.easynews.adapter;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.utils.comments.Comment;

class LikeCallback implements LikeApi.LikeActionCallback {
  final CommentsAdapter adapter;
  final Comment comment;
  final CommentsAdapter.CommentHolder holder;
  final int position;

  LikeCallback(
      CommentsAdapter adapter,
      Comment comment,
      CommentsAdapter.CommentHolder holder,
      int position) {
    this.adapter = adapter;
    this.comment = comment;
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
    comment.setLikes(comment.getLikes() + 1);
    // The stored record makes the next bind of this row take the liked branch, which sets the icon
    // and the unlike listener.
    adapter.rememberLike(comment, true);
    holder.likeButton.setImageResource(R.drawable.ic_good);
    adapter.notifyItemChanged(position);
  }
}
