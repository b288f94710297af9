/*
 * Displays one comment, fetched by the thread and comment ids passed through newInstance, with its
 * replies, a reply editor and a banner ad. onAttach reads the ids and onCreateView binds the
 * views. Each onResume loads the user's avatar into the editor, adds the send-button tint watcher,
 * reloads the comment with the loading card and shows the ad. bindComment fills the comment row
 * and hands the replies to a new ReplyAdapter; its reply button opens the inherited reply editor.
 * A successful createReply clears the editor and reloads the comment without the loading card.
 */
package io.github.renmezo.easynews.comments.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.adapter.ReplyAdapter;
import io.github.renmezo.easynews.utils.comments.Comment;
import io.github.renmezo.easynews.utils.comments.CommentAPIUtils;
import io.github.renmezo.easynews.utils.comments.ReplyUtils;
import io.github.renmezo.easynews.utils.comments.UserInfo;

import java.util.Objects;

/**
 * Shows a single comment together with its replies.
 */
public class CommentDetailFragment extends BaseCommentFragment {

    /**
     * Both ids are read in onAttach from the "thread_id" and "comment_id" keys that newInstance
     * writes; the keys must stay in step.
     */
    private String threadId;
    private String commentId;

    /**
     * Attached context, used for strings, colours, the account lookup, the reply adapter and the
     * ad.
     */
    private Context context;

    //Loading progress bar
    private MaterialCardView loadingCard;

    //For the comment editor
    private AppCompatImageView myAvatar;

    private RelativeLayout commentItem;
    private AppCompatImageView avatar;
    private TextView contentView;
    private TextView dateView;
    private TextView likesView;
    private ImageView likeButton;
    private TextView replyButton;
    private RecyclerView repliesList;

    /**
     * Placeholder for the ad.
     */
    private FrameLayout adContainer;

    public CommentDetailFragment() {
    }

    /**
     * Runs on every onResume. The user's own avatar is loaded only when logged in, a stored
     * profile exists and its avatar path is non-empty; otherwise the placeholder drawable is
     * shown.
     */
    private void setupEditor(){

        UserProfile userProfile = NetworkUtils.getAccount(context);

        if (ELer.getInstance().loggedIn && userProfile != null && !userProfile.getAvatarUrl().isEmpty()) {
            // Own avatar paths are joined to apiBaseUrl, while comment authors' paths in
            // bindComment use userBaseUrl.
            String url = ApiConfig.apiBaseUrl + userProfile.getAvatarUrl();
            RequestCreator requestCreator =  Picasso.get().load(url);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.centerCrop();
            requestCreator.into(myAvatar);

        } else{
            RequestCreator requestCreator =  Picasso.get().load(R.drawable.profile_placeholder);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.centerCrop();
            requestCreator.into(myAvatar);
        }

        commentEditor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                // Colours the send icon with colorFAB while the editor holds text and resets to
                // the default tint when it is empty; this is visual only, since the send handler
                // checks for empty text itself.
                if (!s.toString().isEmpty()){
                    ImageViewCompat.setImageTintList(sendButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorFAB)));
                }else{
                    ImageViewCompat.setImageTintList(sendButton, null);
                }

            }
        });
    }

    /**
     * showProgress only controls the loading card; both callbacks hide it only if this call showed
     * it, so silent reloads never touch it.
     */
    private void loadComment(boolean showProgress){
        if (showProgress) {
            loadingCard.setVisibility(View.VISIBLE);
        }

        CommentAPIUtils.GetComment(threadId, commentId, new CommentAPIUtils.OnCommentGot() {
            @Override
            public void err(String msg) {
                if (showProgress) {
                    loadingCard.setVisibility(View.GONE);
                }
                UiUtils.showToast(msg, Toast.LENGTH_SHORT);
            }

            @Override
            public void suc(Comment comment) {
                if (showProgress) {
                    loadingCard.setVisibility(View.GONE);
                }
                bindComment(comment);
                // The comment row is made visible only after a successful bind, so a failed load
                // shows just the toast.
                commentItem.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Ids travel as fragment arguments, which onAttach requires to be present.
     */
    public static CommentDetailFragment newInstance(String threadId, String commentId) {
        CommentDetailFragment fragment = new CommentDetailFragment();
        Bundle args = new Bundle();
        args.putString("thread_id", threadId);
        args.putString("comment_id", commentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills the comment row and rebuilds the replies list from one fetched comment.
     */
    private void bindComment(final Comment comment) {
        UserInfo user = comment.getUserInfo();

        if (!user.getAvatar_url().isEmpty()) {
            String url = ApiConfig.userBaseUrl + user.getAvatar_url();
            RequestCreator requestCreator = Picasso.get().load(url);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.centerCrop();
            requestCreator.into(avatar);

        } else {
            RequestCreator requestCreator = Picasso.get().load(R.drawable.profile_placeholder);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.centerCrop();
            requestCreator.into(avatar);
        }

        // User name and content are HTML-escaped before going into the format string that
        // Html.fromHtml parses, so markup typed by users shows literally; String.valueOf turns a
        // null into the text "null".
        String comment_content = context.getString(R.string.comment_content,
                TextUtils.htmlEncode(String.valueOf(user.getUserName())),
                TextUtils.htmlEncode(String.valueOf(comment.getContent()))
        );

        contentView.setText(Html.fromHtml(comment_content));

        // The comment date is in seconds and is scaled to milliseconds; for example, a date 7200
        // seconds before now yields an abbreviated two-hours-ago string.
        CharSequence relativePublishDate = DateUtils.getRelativeTimeSpanString(
                comment.getDate() * 1000L, System.currentTimeMillis(),
                0L, DateUtils.FORMAT_ABBREV_RELATIVE);

        dateView.setText(relativePublishDate.toString());

        // A count of zero hides the likes line instead of showing zero.
        if (comment.getLikes() == 0) {
            likesView.setVisibility(View.GONE);
        } else {
            likesView.setVisibility(View.VISIBLE);
            String likes = context.getString(R.string.likes, comment.getLikes()
            );
            likesView.setText(likes);
        }

        replyButton.setOnClickListener(v -> {
            // visible is true here, so the reply carries only the author's user id.
            showReplyInput(comment.getCommentId(), user, true);
        });

        //setup the replies recyclerview
        LinearLayoutManager llmReplies = new LinearLayoutManager(context);
        repliesList.setLayoutManager(llmReplies);
        repliesList.setHasFixedSize(true);

        // A new adapter is built on every bind, including the silent reload after a reply, and
        // receives this fragment.
        ReplyAdapter repliesAdapter = new ReplyAdapter(context, this);
        repliesList.setAdapter(repliesAdapter);

        repliesAdapter.setReplies(comment.getReplies());
    }

    @Override
    public void onResume() {
        super.onResume();
        setupEditor();
        // Reloads on every resume, so returning to the screen shows fresh replies.
        loadComment(true);
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    void createReply(String commentId, String content, UserInfo userInfo) {
        ReplyUtils.CreateReply(context, threadId, commentId, content, userInfo, new ReplyUtils.OnReplyCreated() {
            @Override
            public void err(String msg) {
                UiUtils.showToast(msg, Toast.LENGTH_SHORT);
            }

            @Override
            public void suc(String msg) {
                commentEditor.getText().clear();
                loadComment(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        // Assumes arguments were set, i.e. the fragment was created through newInstance.
        Bundle arguments = getArguments();
        this.threadId = arguments.getString("thread_id");
        this.commentId = arguments.getString("comment_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comment, container, false);
        ImageButton close = (ImageButton) rootView.findViewById(R.id.close);
        close.setOnClickListener((View v) -> {
            // Close finishes the whole hosting activity rather than popping this fragment.
            Objects.requireNonNull(getActivity()).finish();
        });

        loadingCard = (MaterialCardView) rootView.findViewById(R.id.preparing_pb);

        commentEditor = (EditText) rootView.findViewById(R.id.comment_editor);
        sendButton = (AppCompatImageView) rootView.findViewById(R.id.send_comment_button);
        sendContainer = (RelativeLayout) rootView.findViewById(R.id.send_comment_container);

        myAvatar = (AppCompatImageView) rootView.findViewById(R.id.my_avatar);

        commentItem = (RelativeLayout) rootView.findViewById(R.id.comment_item);

        avatar = (AppCompatImageView) rootView.findViewById(R.id.avatar);
        contentView = (TextView) rootView.findViewById(R.id.comment);
        dateView = (TextView) rootView.findViewById(R.id.date);
        likesView = (TextView) rootView.findViewById(R.id.likes);
        replyButton = (TextView) rootView.findViewById(R.id.reply_btn);
        repliesList = (RecyclerView) rootView.findViewById(R.id.replies);
        likeButton = (ImageView) rootView.findViewById(R.id.like_comment);
        // Liking is not offered on this screen.
        likeButton.setVisibility(View.GONE);

        // Filled with a banner on each onResume.
        adContainer = rootView.findViewById(R.id.fl_adplaceholder);

        return rootView;
    }
}
