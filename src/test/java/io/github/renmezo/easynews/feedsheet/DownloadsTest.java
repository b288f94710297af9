/*
 * Runs the feed download flow against the server from StandIn.start. It covers starting a download
 * from a feed's action menu, opening and deleting it in DownloadsFragment, cancelling after a
 * failed download, and the limits that apply until NetworkUtils.setSecondFlag is set. Progress is
 * read from the dialog tagged feed_downloader, and results from FeedTable and AudioTable rows and
 * from files under the app's feeds directory. rows and count query the content provider and close
 * the cursor before returning, while findDialog picks the first attached fragment of a type. The
 * server is started once for the class and shared by all three tests.
 */
package io.github.renmezo.easynews.feedsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.channel.ui.ChannelsFragment;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.data.provider.FeedTable;
import io.github.renmezo.easynews.dialog2.UpgradePlanDialog;
import io.github.renmezo.easynews.download.DownloadDialogs;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/** Downloading a feed's media from a feed list, the downloads list (open, multi-select delete), and the download cap. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /**
     * The number of FeedTable rows, which the tests use as the count of saved feeds.
     */
    private static int rows(MainActivity activity) {
        try (Cursor c = activity.getContentResolver().query(FeedTable.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void downloadFromTheHomeFeedsThenOpenAndDeleteInTheDownloads() throws Exception {
        MainActivity activity = StandIn.host(new ChannelsFragment());
        StandIn.idle(100);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // The row at position 1 is awaited because the list fills asynchronously.
        StandIn.await(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.popup_menu).performClick();
        StandIn.idle(100);
        ActionMenuDialog menu = null;
        // The action menu is found by type. If several were attached, the last one would be used.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ActionMenuDialog) menu = (ActionMenuDialog) f;
        }
        menu.getView().findViewById(R.id.download).performClick();
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("feed_downloader") != null);
        DialogFragment downloader = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("feed_downloader");
        RecyclerView files = downloader.getView().findViewById(R.id.recyclerview);
        // The saved FeedTable row is taken as the end of the download run.
        StandIn.await(() -> rows(activity) == 1);
        // Two entries, the audio and the image, and the first reads Completed at 100%.
        assertEquals(2, files.getAdapter().getItemCount());
        assertEquals("Completed", ((android.widget.TextView) files.getChildAt(0).findViewById(R.id.status)).getText().toString());
        assertEquals("100%", ((android.widget.TextView) files.getChildAt(0).findViewById(R.id.percent)).getText().toString());
        // Files for a feed go under feeds/<channel id>/<feed id>, here feeds/ch01/f0101.
        File dir = new File(activity.getFilesDir(), "feeds/ch01/f0101");
        assertTrue(new File(dir, "f0101.mp3").length() > 0);
        assertTrue(new File(dir, "f0101.png").length() > 0);
        downloader.getView().findViewById(R.id.action).performClick();

        DownloadsFragment downloads = StandIn.show(activity, new DownloadsFragment());
        RecyclerView downloaded = activity.findViewById(R.id.download_fragment_recyclerview);
        StandIn.await(() -> downloaded.getChildCount() == 1);
        // A tap opens the saved feed in FeedDetailActivity with is_downloaded_feed set and the
        // stored relative audio path.
        downloaded.getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is_downloaded_feed", false));
        FeedItem saved = open.getParcelableExtra("feed");
        assertEquals("feeds/ch01/f0101/f0101.mp3", saved.getAudioPath());

        // a long press starts the selection; the action mode's delete removes the rows and their files
        View row = downloaded.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Down and up share the down time now. The 1000 ms idle between them outlasts the platform
        // long-press timeout, so the press counts as long and selects the row.
        downloaded.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getX() + 5, row.getY() + 5, 0));
        StandIn.idle(1000);
        downloaded.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, row.getX() + 5, row.getY() + 5, 0));
        assertEquals(1, ((io.github.renmezo.easynews.adapter.DownloadedFeedAdapter) downloaded.getAdapter()).getSelectedCount());
        // actionMode is private, so it is read by reflection. Its delete item is then passed to
        // onActionItemClicked as a menu tap would pass it.
        Field modeField = DownloadsFragment.class.getDeclaredField("actionMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(downloads);
        downloads.onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_delete));
        // Both the provider row and the adapter entry must be gone. The following idle lets the
        // file deletion finish before the checks.
        StandIn.await(() -> rows(activity) == 0 && downloaded.getAdapter().getItemCount() == 0);
        StandIn.idle(200);
        assertFalse(dir.exists());
        // Deleting the last saved feed of ch01 also removes the channel folder, and the empty-list
        // view is shown.
        assertFalse(new File(activity.getFilesDir(), "feeds/ch01").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_is_empty).getVisibility());
    }

    @Test
    public void afterAFailedDownloadAndRetryTheButtonCancels() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The audio URL points at /missing.mp3, so the download fails and the button comes to read
        // RETRY.
        FeedItem feed = new FeedItem("f0101", "", "ch01", "", "", "t", "", "", "", "", StandIn.server.baseUrl() + "/missing.mp3",
                "", new String[0], "", "", 0);
        DownloadDialogs.showFeedDownloader(activity, feed, false);
        StandIn.idle(100);
        DialogFragment downloader = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("feed_downloader");
        TextView action = downloader.getView().findViewById(R.id.action);
        StandIn.await(() -> action.getText().toString().equals("RETRY"));
        // The first click retries and the second acts on the button's next state. After that, no
        // fragment is found under the feed_downloader tag.
        action.performClick();
        action.performClick();
        StandIn.idle(300);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("feed_downloader"));
    }

    @Test
    public void withoutPrimeThreeFeedsAndTenAudiosAtMost() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three saved feeds already meet the cap. The next download therefore shows
        // UpgradePlanDialog, and no downloader is opened.
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            new FeedItem("x" + i, "", "ch09", "", "", "t", "", "", "", "", "", "", new String[0], "", "", 0).fillContentValues(values);
            activity.getContentResolver().insert(FeedTable.CONTENT_URI, values);
        }
        FeedItem feed = new FeedItem("f0401", "", "ch04", "", "", "t", "", "", "", "", "", "", new String[0], "", "", 0);
        FeedHelper.downloadFeed(activity, feed, true);
        StandIn.idle(300);
        assertNotNull(findDialog(activity, UpgradePlanDialog.class));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("feed_downloader"));

        // the playlist: a downloaded feed's audio goes in while fewer than 10 are there
        FeedItem audio = new FeedItem("f0601", "", "ch06", "", "", "小寒", "", "", "", "", "https://example.org/a.mp3", "",
                new String[0], "", "", 0);
        audio.setAudioPath("feeds/ch06/f0601/a.mp3");
        // Nine rows plus the f0601 audio make ten. The f0501 add that follows is refused, leaving
        // 10 rows and a second UpgradePlanDialog.
        for (int i = 0; i < 9; i++) {
            ContentValues values = new ContentValues();
            new AudioItem("a" + i, "LOCAL_AUDIO", "t", "", "").putValues(values);
            activity.getContentResolver().insert(AudioTable.CONTENT_URI, values);
        }
        FeedHelper.addToPlayer(activity, audio);
        StandIn.await(() -> count(activity, AudioTable.CONTENT_URI) == 10);
        FeedHelper.addToPlayer(activity, new FeedItem("f0501", "", "ch05", "", "", "t", "", "", "", "", "https://example.org/b.mp3",
                "", new String[0], "", "", 0));
        StandIn.idle(300);
        assertEquals(10, count(activity, AudioTable.CONTENT_URI));
        // One UpgradePlanDialog came from the feed cap and one from the audio cap.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UpgradePlanDialog).count());

        // With the flag set, the same download goes through: the 3 inserted rows plus f0401 make
        // 4.
        NetworkUtils.setSecondFlag(activity, true);
        FeedHelper.downloadFeed(activity, feed, true);
        StandIn.await(() -> rows(activity) == 4);
    }

    private static int count(MainActivity activity, android.net.Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static <T> T findDialog(MainActivity activity, Class<T> type) {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }
}
