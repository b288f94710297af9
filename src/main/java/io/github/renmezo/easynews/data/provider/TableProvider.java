/*
 * A content provider of one table kept in its own SQLite database. Callers address rows by the
 * table URI and a selection with arguments. Each subclass names its authority, table, database file
 * and CREATE statement.
 */
package io.github.renmezo.easynews.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {
    /**
     * The one match code; every query, insert, update and delete checks its URI against it.
     */
    private static final int ROWS = 1;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final String authority;
    private final String table;
    private final String dbName;
    private final String createSql;

    private SQLiteOpenHelper dbHelper;

    protected TableProvider(String authority, String table, String dbName, String createSql) {
        this.authority = authority;
        this.table = table;
        this.dbName = dbName;
        this.createSql = createSql;
        matcher.addURI(authority, table, ROWS);
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the database file only on the first
        // getReadableDatabase or getWritableDatabase call, which is when createSql runs.
        dbHelper = new SQLiteOpenHelper(getContext(), dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createSql);
            }

            // Not called while the version passed above stays 1.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private void checkUri(Uri uri) {
        if (matcher.match(uri) != ROWS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The address of a row just inserted: the table URI with the row id. */
    protected Uri rowUri(Uri uri, long id, ContentValues values) {
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query(table, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Watches the table URI, the same one that insert, update and delete notify, so observers
        // of this cursor see each change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // One dir type for every URI, e.g.
        // "vnd.android.cursor.dir/vnd.io.github.renmezo.easynews.notes.notes" for NotesProvider.
        return "vnd.android.cursor.dir/vnd." + authority + "." + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long id = dbHelper.getWritableDatabase().insert(table, null, values);
        // SQLiteDatabase.insert returns -1 when the row is refused, such as when a NOT NULL column
        // is left out; null is returned then and no change is notified.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowUri(uri, id, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // A null selection deletes every row; the change is notified even when count is 0.
        int count = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = dbHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
