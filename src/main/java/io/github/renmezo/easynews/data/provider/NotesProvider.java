/*
 * The content provider of NotesContract, kept in its own SQLite database. Callers address rows by
 * the table URI and a selection with arguments ("_id=?").
 */
package io.github.renmezo.easynews.data.provider;

import io.github.renmezo.easynews.data.contract.NotesContract;

public class NotesProvider extends TableProvider {
    public NotesProvider() {
        super(NotesContract.AUTHORITY, NotesContract.TABLE_NAME, "notes.db", NotesContract.SQL_CREATE);
    }
}
