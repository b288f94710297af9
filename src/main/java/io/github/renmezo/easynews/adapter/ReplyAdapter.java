/*
 * Lists the replies to a comment. Each row shows the author's avatar, HTML reply text naming the
 * author and, when set, the user replied to, a relative date and a reply button. Tapping reply
 * passes the comment id and the author to the owning BaseCommentFragment through showReplyInput.
 * setReplies swaps in a whole new list and refreshes every row.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.comments.ui.BaseCommentFragment;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.utils.comments.Reply;
import io.github.renmezo.easynews.utils.comments.UserInfo;

import java.util.ArrayList;

public class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder> {

    /**
     * Starts empty so the list shows no rows before setReplies; afterwards it is the caller's own
     * list object.
     */
    private ArrayList<Reply> replies = new ArrayList<>();
    private Context context;
    private BaseCommentFragment listener;

    public ReplyAdapter(Context context, BaseCommentFragment baseCommentFragment) {
        this.context = context;
        this.listener = baseCommentFragment;
    }

    @Override
    public void onBindViewHolder(ReplyViewHolder holder, int position) {
        Reply reply = replies.get(position);
        // The user information is contained within the user info class
        UserInfo user = reply.getUserInfo();
        // getReplyTo must return a non-null UserInfo, because its name is read below. A null or
        // empty name selects the reply_content template; otherwise reply_2_content also names the
        // user replied to.
        UserInfo replyToUser = reply.getReplyTo();

        // Avatar paths are relative and get ApiConfig.userBaseUrl in front. An empty path loads
        // the bundled profile placeholder instead, so every row starts a fresh load into its
        // avatar view.
        if (!user.getAvatar_url().isEmpty()) {
            String avatarUrl = ApiConfig.userBaseUrl + user.getAvatar_url();
            RequestCreator creator = Picasso.get().load(avatarUrl);
            creator.fit();
            creator.centerCrop();
            creator.centerCrop();
            creator.into(holder.avatar);
        } else {
            RequestCreator creator = Picasso.get().load(R.drawable.profile_placeholder);
            creator.fit();
            creator.centerCrop();
            creator.centerCrop();
            creator.into(holder.avatar);
        }

        if (replyToUser.getUserName() == null || replyToUser.getUserName().isEmpty()) {
            String replyStr = context.getString(R.string.reply_content, user.getUserName(), reply.getContent());
            holder.replyText.setText(Html.fromHtml(replyStr));
        } else {
            String replyStr = context.getString(R.string.reply_2_content, user.getUserName(), replyToUser.getUserName(),
                    reply.getContent());
            holder.replyText.setText(Html.fromHtml(replyStr));
        }

        // The reply date is in seconds and is converted to milliseconds for DateUtils.
        CharSequence dateString = DateUtils.getRelativeTimeSpanString(reply.getDate() * 1000L,
                System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
        holder.date.setText(dateString.toString());

        // The new reply is aimed at this reply's author, passed as user. The listener is set again
        // on each bind so it matches the reply now shown.
        holder.replyButton.setOnClickListener(v -> listener.showReplyInput(reply.getCommentId(), user, false));
    }

    @Override
    public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_replies_list,
                parent, false);
        return new ReplyAdapter.ReplyViewHolder(view);
    }

    /**
     * Stores the caller's list object rather than copying it, then redraws all rows.
     */
    public void setReplies(ArrayList<Reply> replies) {
        this.replies = replies;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    class ReplyViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final AppCompatImageView avatar;
        private final TextView replyText, date, replyButton;

        ReplyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            avatar = itemView.findViewById(R.id.avatar);
            replyText = itemView.findViewById(R.id.reply);
            date = itemView.findViewById(R.id.date);
            replyButton = itemView.findViewById(R.id.reply_btn);
        }
    }
}
