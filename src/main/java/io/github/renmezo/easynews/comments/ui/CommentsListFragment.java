/*
 * Lists all comments of a thread, newest first, with a comment counter, an empty-state image, a
 * new-comment editor, like states for logged-in users and a banner ad. onAttach reads the
 * newInstance arguments, onCreateView binds views, onViewCreated creates the CommentsAdapter, and
 * onResume wires the editor, refreshes the counter, reloads comments and likes, and shows the ad.
 * The new-comment button and the inherited showReplyInput share one editor and send button, so
 * whichever opened last decides what send does. After a successful post or reply the list reloads
 * without the loading card.
 */
package io.github.renmezo.easynews.comments.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import io.github.renmezo.easynews.likes.LikeApi;
import io.github.renmezo.easynews.likes.LikeRecord;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.adapter.CommentsAdapter;
import io.github.renmezo.easynews.utils.comments.Comment;
import io.github.renmezo.easynews.utils.comments.CommentAPIUtils;
import io.github.renmezo.easynews.utils.comments.ReplyUtils;
import io.github.renmezo.easynews.utils.comments.UserInfo;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CommentsListFragment extends BaseCommentFragment {

    private Context context;

    private CommentsAdapter adapter;
    private MaterialCardView loadingCard;

    //For the comment editor
    private ImageButton newCommentButton;
    /**
     * The user's own avatar beside the editor.
     */
    private AppCompatImageView avatar;

    private ImageView emptyView;
    private TextView commentsSum;
    private RecyclerView recyclerView;

    private String threadId;
    /**
     * Starts at the count passed to newInstance and is only raised locally after successful posts;
     * it is never re-read from the server.
     */
    private int commentsNum;
    private String commentType;

    private FrameLayout adContainer;

    /**
     * Tracked separately from the base class flag for the reply keyboard listener.
     */
    private boolean keyboardListenerSet;
    /**
     * Kept so setupViews can remove the previous watcher before adding a new one.
     */
    private TextWatcher sendTintWatcher;


    public CommentsListFragment() {
    }

    /**
     * Runs on every onResume, so every step here must tolerate repetition.
     */
    private void setupViews(){

        newCommentButton.setOnClickListener(view -> {
            sendContainer.setVisibility(View.VISIBLE);
            commentEditor.requestFocus();
            commentEditor.setHint(getString(R.string.new_comment));

            // Registers HideOnCloseCallback at most once per instance, which hides the editor
            // again when the keyboard closes.
            if (!keyboardListenerSet) {
                KeyboardVisibilityEvent.setEventListener(getActivity(), new HideOnCloseCallback(this));
                keyboardListenerSet = true;
            }

            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentEditor, InputMethodManager.SHOW_IMPLICIT);

            // Each open rebinds send to post a new comment, replacing any reply handler set by
            // showReplyInput; empty text is ignored.
            sendButton.setOnClickListener( v -> {
                if (commentEditor.getText() != null && !commentEditor.getText().toString().isEmpty()) {
                    postComment(commentEditor.getText().toString());
                }
            });
        });

        UserProfile userProfile = NetworkUtils.getAccount(context);

        // Avatar is shown only when logged in, a stored profile exists and its avatar path is
        // non-empty; otherwise the placeholder.
        if (ELer.getInstance().loggedIn && userProfile != null && !userProfile.getAvatarUrl().isEmpty()) {
            String url = ApiConfig.apiBaseUrl + userProfile.getAvatarUrl();
            RequestCreator requestCreator =  Picasso.get().load(url);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.centerCrop();
            requestCreator.into(avatar);

        } else{
            RequestCreator requestCreator =  Picasso.get().load(R.drawable.profile_placeholder);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.centerCrop();
            requestCreator.into(avatar);
        }

        // Removing the old watcher keeps exactly one tint watcher on the editor across repeated
        // resumes.
        if (sendTintWatcher != null) {
            commentEditor.removeTextChangedListener(sendTintWatcher);
        }
        sendTintWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty()){
                    // colorFAB tint while text is present, default tint when empty; purely visual.
                    ImageViewCompat.setImageTintList(sendButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorFAB)));
                }else{
                    ImageViewCompat.setImageTintList(sendButton, null);
                }

            }
        };
        commentEditor.addTextChangedListener(sendTintWatcher);
    }

    /**
     * Only for logged-in users: fetches this thread's like records of type "COMMENT" and hands
     * them to the adapter, which must already exist from onViewCreated.
     */
    private void loadTags(){
        if(ELer.getInstance().loggedIn){
            LikeApi.fetchLikes(context, threadId, "COMMENT",  new LikeApi.LikesCallback() {
                @Override
                public void onLoaded(List<LikeRecord> tags) {
                    adapter.putLikeStates(tags);
                }
                @Override
                public void err(String msg){
                    UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * showProgress only controls the loading card, which each callback hides only if this call
     * showed it.
     */
    private void loadComments(boolean showProgress){

        if (showProgress) {
            loadingCard.setVisibility(View.VISIBLE);
        }

        CommentAPIUtils.GetComments(threadId, new CommentAPIUtils.OnCommentsGot() {
            @Override
            public void err(String msg) {
                if (showProgress) {
                    loadingCard.setVisibility(View.GONE);
                }
                // A failed load shows the empty image as well as the toast, without clearing the
                // adapter.
                emptyView.setVisibility(View.VISIBLE);
                UiUtils.showToast(msg, Toast.LENGTH_SHORT);
            }

            @Override
            public void suc(ArrayList<Comment> comments) {
                if (showProgress) {
                    loadingCard.setVisibility(View.GONE);
                }

                // An empty result shows the empty image but leaves the adapter's previous items in
                // place.
                if(comments.isEmpty()){
                    emptyView.setVisibility(View.VISIBLE);

                }else{

                    // Sorts the received list in place, newest first; dates 200 and 100 compare as
                    // Long.compare(100, 200), which is negative, so 200 comes first.
                    Collections.sort(comments, (o1, o2) -> Long.compare(o2.getDate(), o1.getDate()));

                    emptyView.setVisibility(View.GONE);
                    adapter.setComments(comments);
                }
            }
        });

    }

    /**
     * Thread id, starting comment count and comment type travel as fragment arguments read in
     * onAttach.
     */
    public static CommentsListFragment newInstance(String threadId, int commentsNum, String commentType) {
        CommentsListFragment fragment = new CommentsListFragment();

        Bundle args = new Bundle();
        args.putString("thread_id", threadId);
        args.putInt("comments_num", commentsNum);
        args.putString("comment_type", commentType);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends the comment with this screen's comment type; on error the typed text is kept.
     */
    private void postComment(String content) {

        CommentAPIUtils.CreateComment(context, threadId, content, commentType, new CommentAPIUtils.OnCommentCreated() {
            @Override
            public void err(String msg) {
                UiUtils.showToast(msg, Toast.LENGTH_SHORT);
            }

            @Override
            public void suc(String msg) {
                commentEditor.getText().clear();
                // Local bump before the reload: a count of 5 from newInstance shows 6 after one
                // post.
                commentsNum++;
                updateCommentsSum();
                loadComments(false);
            }
        });
    }

    /**
     * Formats the counter from commentsNum.
     */
    private void updateCommentsSum() {
        String comments_sum = getString(R.string.comments_num, commentsNum);
        commentsSum.setText(comments_sum);
    }

    @Override
    public void onResume() {
        super.onResume();

        setupViews();
        updateCommentsSum();

        // Comments and likes load as two separate requests; the comment load shows the loading
        // card.
        loadComments(true);
        loadTags();

        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //setup the recyclerview
        LinearLayoutManager llmComments = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llmComments);
        recyclerView.setHasFixedSize(true);

        adapter = new CommentsAdapter(context, this);
        recyclerView.setAdapter(adapter);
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
                loadComments(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // Assumes arguments were set, i.e. the fragment came from newInstance.
        Bundle arguments = getArguments();
        this.threadId = arguments.getString("thread_id");
        this.commentsNum = arguments.getInt("comments_num");
        this.commentType = arguments.getString("comment_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments_list, container, false);

        emptyView = (ImageView) rootView.findViewById(R.id.list_is_empty);
        ImageButton close = (ImageButton) rootView.findViewById(R.id.close);
        close.setOnClickListener((View v) -> {
            // Close finishes the whole hosting activity.
            Objects.requireNonNull(getActivity()).finish();
        });

        commentsSum = (TextView) rootView.findViewById(R.id.comments_sum);
        loadingCard = (MaterialCardView) rootView.findViewById(R.id.preparing_pb);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        commentEditor = (EditText) rootView.findViewById(R.id.comment_editor);
        sendButton = (AppCompatImageView) rootView.findViewById(R.id.send_comment_button);
        sendContainer = (RelativeLayout) rootView.findViewById(R.id.send_comment_container);
        newCommentButton = (ImageButton) rootView.findViewById(R.id.new_comment);
        avatar = (AppCompatImageView) rootView.findViewById(R.id.avatar);

        adContainer = rootView.findViewById(R.id.fl_adplaceholder);


        return rootView;
    }
}
