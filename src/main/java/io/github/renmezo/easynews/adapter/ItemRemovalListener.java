/*
 * Removes the word at a fixed index from a WordbookAdapter's `words` when a word detail dialog
 * reports it deleted, then calls the adapter's notifyDataSetChanged(); the index is the one
 * captured when the listener was built.
 */
package io.github.renmezo.easynews.adapter;

import io.github.renmezo.easynews.ui.wordbook.WordDetailDialog;

class ItemRemovalListener implements WordDetailDialog.WordDeletedListener {
        final WordbookAdapter owner;
        final int position;

        ItemRemovalListener(WordbookAdapter owner, int position) {
            this.owner = owner;
            this.position = position;
        }

        @Override
        public void onDeleted() {
            owner.words.remove(position);
            owner.notifyDataSetChanged();
        }
    }
