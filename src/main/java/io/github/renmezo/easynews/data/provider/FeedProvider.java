/*
 * The content provider of FeedTable (the downloaded feeds), kept in its own SQLite database. Callers
 * address rows by the table URI and a selection with arguments ("feed_id=? AND channel_id=?").
 */
package io.github.renmezo.easynews.data.provider;

public class FeedProvider extends TableProvider {
    public FeedProvider() {
        super(FeedTable.AUTHORITY, FeedTable.TABLE_NAME, "feeds.db", FeedTable.SQL_CREATE);
    }
}
