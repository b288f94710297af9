/*
 * Handles the result of saving an edited word from the word detail sheet. Both outcomes bring back
 * the save button and hide the saving indicator, which are found by id in the sheet's root view.
 * Only on success are the texts the word and note fields held when this listener was created copied
 * into the dialog's Word,
 * which is then passed to the dialog's editedListener, if one is set.
 */
package io.github.renmezo.easynews.ui.wordbook;

import android.view.View;
import android.widget.EditText;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.util.words.WordBook;

class UpdateWordListener implements WordBook.UpdateWordCallback {

    final WordDetailDialog fragment;
    final View view;
    final EditText wordField;
    final EditText noteField;
    private final String savedWord;
    private final String savedNote;

    UpdateWordListener(WordDetailDialog fragment, View view, EditText wordField, EditText noteField) {
        this.fragment = fragment;
        this.view = view;
        this.wordField = wordField;
        this.noteField = noteField;
        this.savedWord = wordField.getText().toString();
        this.savedNote = noteField.getText().toString();
    }

    @Override
    public void onError() {
        view.findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
        view.findViewById(R.id.saving).setVisibility(View.GONE);
    }

    @Override
    public void suc() {
        view.findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
        view.findViewById(R.id.saving).setVisibility(View.GONE);
        fragment.word.setWord(savedWord);
        fragment.word.setNote(savedNote);
        if (fragment.editedListener != null) {
            fragment.editedListener.onEdited(fragment.word);
        }
    }
}
