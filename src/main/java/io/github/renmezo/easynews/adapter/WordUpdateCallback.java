/*
 * Applies an edit from the word detail dialog to the wordbook list: it replaces the entry at the
 * position captured when the row was bound and rebinds only that row.
 */
package io.github.renmezo.easynews.adapter;

import io.github.renmezo.easynews.ui.wordbook.WordDetailDialog;
import io.github.renmezo.easynews.api.word.Word;

class WordUpdateCallback implements WordDetailDialog.WordEditedListener {
    final WordbookAdapter adapter;
    final int position;
    WordUpdateCallback(WordbookAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onEdited(Word word) {
        adapter.words.set(position, word);
        adapter.notifyItemChanged(position);
    }
}
