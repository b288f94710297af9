/*
 * Exercises DatabaseHelper's asynchronous query, count and delete calls through the audio table's
 * content provider. Answers arrive later through callbacks, so every step stores its answer in an
 * AtomicReference and polls StandIn.await until the answer is non-null before asserting. into
 * adapts the two-method callback to such a reference, and count does the same for the
 * single-method count callback.
 */
package io.github.renmezo.easynews.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.audio.AudioPathResolver;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.data.provider.AudioTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** DatabaseHelper's requests, through the audio table's provider. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Both outcomes land in the same reference, and an error becomes a String prefixed "error: ".
     * A test can therefore tell an error apart from a Cursor or Integer value.
     */
    private <T> DatabaseCallback<T> into(AtomicReference<Object> result) {
        return new DatabaseCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.set(value);
            }

            @Override
            public void onError(String error) {
                result.set("error: " + error);
            }
        };
    }

    /**
     * The count callback is passed as a method reference, and the answer is cast to Integer, so a
     * non-numeric answer would fail the cast.
     */
    private int count(Uri uri) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        DatabaseHelper.countRows(app, uri, result::set);
        StandIn.await(() -> result.get() != null);
        return (Integer) result.get();
    }

    @Test
    public void aDownloadIsAddedFoundByItsIdAndDeleted() throws Exception {
        AudioPathResolver.addToPlaylist(app, new AudioItem("pod1_ep.mp3", "DOWNLOADED_RADIO", "Episode one",
                "podcasts/pod1/cover.jpg", "podcasts/pod1/ep.mp3"));
        // addToPlaylist writes in the background, so the test waits until a direct provider query
        // sees the one row before counting through DatabaseHelper.
        StandIn.await(() -> {
            try (Cursor rows = app.getContentResolver().query(AudioTable.CONTENT_URI, null, null, null, null)) {
                return rows.getCount() == 1;
            }
        });
        assertEquals(1, count(AudioTable.CONTENT_URI));

        AtomicReference<Object> found = new AtomicReference<>();
        // Looks the row up by its "audio_id" column, using the first AudioItem argument as the
        // key.
        DatabaseHelper.queryRecords(app, AudioTable.CONTENT_URI, null, "audio_id=?", new String[]{"pod1_ep.mp3"}, null, into(found));
        StandIn.await(() -> found.get() != null);
        Cursor cursor = (Cursor) found.get();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // Builds the item from the current row; the relative paths given when adding come back
        // prefixed with the app's files directory, as the assertions below check.
        AudioItem item = new AudioItem(cursor);
        // The test owns the cursor handed to onSuccess, so it closes the cursor after reading.
        cursor.close();
        assertEquals("Episode one", item.getTitle());
        assertEquals(app.getFilesDir() + "/podcasts/pod1/ep.mp3", item.getPath());
        assertEquals(app.getFilesDir() + "/podcasts/pod1/cover.jpg", item.getImagePath());

        AtomicReference<Object> deleted = new AtomicReference<>();
        // Deletes by the provider's "_id" row id taken from the item, not by the audio_id used in
        // the lookup.
        DatabaseHelper.deleteRecords(app, AudioTable.CONTENT_URI, "_id=?", new String[]{item.getId()}, into(deleted));
        StandIn.await(() -> deleted.get() != null);
        // The delete answers with the number of rows removed: one here.
        assertEquals(1, deleted.get());
        assertEquals(0, count(AudioTable.CONTENT_URI));
    }

    @Test
    public void failuresReachTheCallbacks() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // A selection on a column the table lacks makes the query fail, so the answer comes
        // through onError.
        DatabaseHelper.queryRecords(app, AudioTable.CONTENT_URI, null, "no_such_column=?", new String[]{"x"}, null, into(result));
        StandIn.await(() -> result.get() != null);
        assertTrue(result.get().toString().startsWith("error: "));
        // a count that fails is reported as 0
        assertEquals(0, count(Uri.parse("content://" + AudioTable.AUTHORITY + "/other")));
    }
}
