/*
 * Keyboard listener for CommentsListFragment: when the soft keyboard closes it hides the owner's
 * send container and clears the send handler, so nothing is sent until the editor is reopened.
 */
package io.github.renmezo.easynews.comments.ui;

import android.view.View;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

class HideOnCloseCallback implements KeyboardVisibilityEventListener {

    final CommentsListFragment owner;

    HideOnCloseCallback(CommentsListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onVisibilityChanged(boolean isOpen) {
        if (!isOpen) {
            owner.sendContainer.setVisibility(View.GONE);
            owner.sendButton.setOnClickListener(null);
        }
    }
}
