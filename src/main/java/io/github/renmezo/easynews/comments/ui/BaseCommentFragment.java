/*
 * Base for the comment screens: it holds the comment editor, send button and send container that
 * subclasses bind from their own layouts, and turns them into a reply editor on request. On resume
 * it registers itself with the ELer singleton as the current fragment, and clears that on pause.
 * showReplyInput reveals the container, shows the keyboard and routes the send button to the
 * subclass's createReply. A keyboard listener, registered at most once per instance, hides the
 * container and unbinds send when the keyboard closes. appContext is set in onAttach, so
 * showReplyInput needs the fragment attached.
 */
package io.github.renmezo.easynews.comments.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.utils.comments.UserInfo;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public abstract class BaseCommentFragment extends Fragment {

    /**
     * Package-private so subclasses can assign them in onCreateView; showReplyInput assumes all
     * three are set.
     */
    EditText commentEditor;
    AppCompatImageView sendButton;
    RelativeLayout sendContainer;
    private Context appContext;
    /**
     * Guards the keyboard listener so repeated reply requests register it only once per fragment
     * instance.
     */
    private boolean replyKeyboardListenerSet;

    @Override
    public void onPause() {
        super.onPause();
        ELer.getInstance().setCurrentFragment(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ELer.getInstance().setCurrentFragment(this);
    }


    /**
     * Shows the reply input and makes the send button post a reply to the given comment.
     *
     * @param commentId the id of the parent comment
     * @param userInfo the user who will be replied to
     * @param visible if true, only the user id of userInfo is sent with the reply
     */
    public void showReplyInput(String commentId, UserInfo userInfo, boolean visible) {
        sendContainer.setVisibility(View.VISIBLE);
        commentEditor.requestFocus();
        commentEditor.setHint(getString(R.string.reply_2, userInfo.getUserName()));

        // Once the keyboard closes, the container is hidden and send does nothing until the editor
        // is opened again.
        if (!replyKeyboardListenerSet) {
            KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    if (!isOpen) {
                        sendContainer.setVisibility(View.GONE);
                        sendButton.setOnClickListener(null);
                    }
                }
            });
            replyKeyboardListenerSet = true;
        }

        InputMethodManager imm = (InputMethodManager)
                appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentEditor, InputMethodManager.SHOW_IMPLICIT);

        // Replaces any earlier send handler, so only the most recently chosen reply target is
        // used; empty text is ignored.
        sendButton.setOnClickListener( v -> {
            if (commentEditor.getText() != null && !commentEditor.getText().toString().isEmpty()) {
                if (visible) {
                    createReply(commentId, commentEditor.getText().toString(), new UserInfo(userInfo.getUserId()));
                } else {
                    createReply(commentId, commentEditor.getText().toString(), userInfo);
                }

            }
        });
    }

    /**
     * Called only with non-empty editor text; subclasses post the reply and refresh their own
     * view.
     */
    abstract void createReply(String commentId, String content, UserInfo userInfo);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.appContext = context;
    }
}
