/*
 * Handles the result of deleting a word from the detail sheet. On failure, the delete button
 * reappears and the delete progress view is hidden again so the delete can be retried. On success,
 * the dialog's deletedListener is told before dismiss() is called on the dialog.
 */
package io.github.renmezo.easynews.ui.wordbook;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.util.words.WordBook;

class DeleteWordListener implements WordBook.DeleteWordCallback {
    final WordDetailDialog fragment;
    final AppCompatImageButton deleteButton;
    final View rootView;

    DeleteWordListener(WordDetailDialog fragment, AppCompatImageButton deleteButton, View rootView) {
        this.fragment = fragment;
        this.deleteButton = deleteButton;
        this.rootView = rootView;
    }

    @Override
    public void onError() {
        deleteButton.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.delete_processing).setVisibility(View.INVISIBLE);
    }

    @Override
    public void suc() {
        if (fragment.deletedListener != null) {
            fragment.deletedListener.onDeleted();
        }
        fragment.dismiss();
    }
}
