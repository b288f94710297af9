/*
 * Binds a list of comments, each with avatar, escaped name and text, relative date, like count, a
 * nested list of replies and a like button. likeStates maps a key to the user's like record and
 * decides the button's icon and action. Tapping an unliked button calls LikeApi.setLike with a
 * LikeCallback. Tapping a liked one disables the button and calls LikeApi.fetchLikeStatus with an
 * UnlikeCallback. Both callbacks update the comment and likeStates, then redraw the row by
 * position. putLikeStates loads records from outside.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.comments.ui.BaseCommentFragment;
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.likes.LikeRecord;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.utils.comments.Comment;
import io.github.renmezo.easynews.utils.comments.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentHolder> {
    private Context context;
    private ArrayList<Comment> comments = new ArrayList<>();
    private BaseCommentFragment host;
    /**
     * Package-private so UnlikeCallback can remove entries directly. Keys written by rememberLike
     * are "threadId-commentId", while putLikeStates keys by getDlikeId.
     */
    Map<String, LikeRecord> likeStates = new HashMap<>();

    public CommentsAdapter(Context context, BaseCommentFragment host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Records a like made in this session under the same key onBindViewHolder looks up. For thread
     * 12 and comment 5 the key is "12-5". The user id comes from the account NetworkUtils returns
     * for context, and an existing record under that key is replaced.
     */
    final void rememberLike(Comment comment, boolean isLike) {
        final String threadKey = comment.getThreadId() + "-" + comment.getCommentId();
        LikeRecord tr = new LikeRecord(NetworkUtils.getAccount(context).getUserId(), threadKey, "COMMENT", 0L, isLike);
        likeStates.put(threadKey, tr);
    }

    @Override
    public void onBindViewHolder(CommentHolder holder, int pos) {
        final Comment comment = comments.get(pos);
        final UserInfo userInfo = comment.getUserInfo();

        //start show image
        if (!userInfo.getAvatar_url().isEmpty()) {
            String url = ApiConfig.userBaseUrl + userInfo.getAvatar_url();
            RequestCreator r = Picasso.get()
                    .load(url)
                    .fit()
                    .centerCrop()
                    .centerCrop();
            r.into(holder.avatar);
        } else {
            RequestCreator r = Picasso.get()
                    .load(R.drawable.profile_placeholder)
                    .fit()
                    .centerCrop()
                    .centerCrop();
            r.into(holder.avatar);
        }

        //show comment usr name
        String comment_usrname_text = context.getString(R.string.comment_content,
                TextUtils.htmlEncode(String.valueOf(userInfo.getUserName())),
                TextUtils.htmlEncode(String.valueOf(comment.getContent())));
        // Name and content are HTML-escaped before going into the string resource, so only the
        // resource's own markup is rendered by Html.fromHtml. String.valueOf turns a null name or
        // content into the text "null".
        holder.content.setText(Html.fromHtml(comment_usrname_text));

        //date
        CharSequence dateRelativeTime = DateUtils.getRelativeTimeSpanString(comment.getDate() * 1000L,
                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.date.setText(dateRelativeTime.toString());

        //skip likes
        if (comment.getLikes() == 0) {
            holder.likes.setVisibility(View.GONE);
        } else {
            holder.likes.setVisibility(View.VISIBLE);
            String likes_text = context.getString(R.string.likes, comment.getLikes());
            holder.likes.setText(likes_text);
        }

        //reply button
        holder.replyButton.setOnClickListener(view -> host.showReplyInput(comment.getCommentId(), userInfo, true));

        //replies
        LinearLayoutManager llm = new LinearLayoutManager(context);
        holder.repliesList.setLayoutManager(llm);
        holder.repliesList.setHasFixedSize(true);
        // A new ReplyAdapter is built on every bind. The host is passed on, so replies reach the
        // same fragment.
        ReplyAdapter replyAdapter = new ReplyAdapter(context, host);
        holder.repliesList.setAdapter(replyAdapter);
        replyAdapter.setReplies(comment.getReplies());

        // like
        final String threadKey = comment.getThreadId() + "-" + comment.getCommentId();
        // A key with a record whose isLike is false, or a null record, takes the not-liked branch.
        if (likeStates.get(threadKey) != null && likeStates.get(threadKey).isLike()) {
            LikeRecord lr = likeStates.get(threadKey);
            if (lr != null && lr.isLike()) {
                holder.likeButton.setImageResource(R.drawable.ic_good);
                holder.likeButton.setOnClickListener(view -> {
                    // The button is disabled before the request. UnlikeCallback enables it again
                    // on failure; the redraw after success sets the not-liked listener.
                    holder.likeButton.setClickable(false);
                    LikeApi.fetchLikeStatus(context, lr.getDlikeId(), new UnlikeCallback(CommentsAdapter.this, comment, threadKey, holder, pos));
                });
            }
        } else {
            //not like
            holder.likeButton.setImageResource(R.drawable.ic_good_ph);
            // The button is disabled before the request; the redraw after success sets the liked
            // listener.
            holder.likeButton.setOnClickListener(view -> {
                holder.likeButton.setClickable(false);
                LikeApi.setLike(context, threadKey, "COMMENT", userInfo.getUserId(), true,
                        new LikeCallback(CommentsAdapter.this, comment, holder, pos));
            });
        }
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup viewGroup, int vType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_comments_list, viewGroup, false);
        return new CommentHolder(itemView);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up on the
     * next bind.
     */
    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * Each record is stored under its getDlikeId; with duplicate ids the later record wins. An
     * empty list still triggers a full redraw.
     */
    public void putLikeStates(List<LikeRecord> likes) {
        for (int i = 0; i < likes.size(); i++) {
            likeStates.put(likes.get(i).getDlikeId(), likes.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    class CommentHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final AppCompatImageView avatar;
        final TextView content;
        final TextView date;
        final TextView likes;
        final TextView replyButton;
        final RecyclerView repliesList;
        final ImageView likeButton;

        CommentHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            avatar = (AppCompatImageView) itemView.findViewById(R.id.avatar);
            content = (TextView) itemView.findViewById(R.id.comment);
            date = (TextView) itemView.findViewById(R.id.date);
            likes = (TextView) itemView.findViewById(R.id.likes);
            replyButton = (TextView) itemView.findViewById(R.id.reply_btn);
            repliesList = (RecyclerView) itemView.findViewById(R.id.replies);
            likeButton = (ImageView) itemView.findViewById(R.id.like_comment);
        }
    }
}
