/*
 * Drives the podcast download path end to end and checks one counting rule of the feed download
 * queue. The first test hands a podcast and an episode whose URLs point at the server from
 * StandIn.start to FavoritesStore.downloadIfAllowed. It then follows the result through the
 * downloader sheet, the app's files directory and the AudioTable rows. The second test builds a
 * FeedDownloadQueue directly and populates it twice from one feed. The server is started once for
 * the class and stopped after all tests, so both tests share it.
 */
package io.github.renmezo.easynews.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.podcast.Episode;
import io.github.renmezo.easynews.podcast.FavoritesStore;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The podcast download queue (episode and cover into the playlist), and a retried feed queue counting afresh. */
@RunWith(RobolectricTestRunner.class)
public class PodcastDownloadTest {
    /**
     * Set once in startServer and read by the tests to build URLs from its baseUrl.
     */
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void anEpisodeAndItsCoverGoToThePlaylist() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Podcast podcast = new Podcast("p01", server.baseUrl() + "/rss/yasashii.xml", true, "Yasashii Nihongo Radio", "", "ja",
                "Hana Sato", server.baseUrl() + "/app-src/podcasts/p01.png", 42, 0, new String[0]);
        Episode episode = new Episode("第1回 あいさつ", "", server.baseUrl() + "/media/p01-1.mp3", "audio/mpeg", "16044", "00:01");
        FavoritesStore.downloadIfAllowed(activity, podcast, episode);
        // The sheet is added asynchronously, so the tag lookup is awaited before the cast below.
        // The action button then reading OK is taken as the end of both downloads.
        StandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("podcast_downloader") != null);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("podcast_downloader");
        StandIn.await(() -> ((TextView) sheet.getView().findViewById(R.id.action)).getText().toString().equals("OK"));
        // Two rows: one for the episode audio and one for the podcast cover.
        assertEquals(2, ((RecyclerView) sheet.getView().findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        // Both files go under podcasts/<podcast id>, here podcasts/p01.
        File dir = new File(activity.getFilesDir(), "podcasts/p01");
        assertTrue(new File(dir, "p01-1.mp3").length() > 0);
        assertTrue(new File(dir, "p01.png").length() > 0);
        // A short idle before querying lets the playlist insert settle.
        StandIn.idle(200);
        try (Cursor c = activity.getContentResolver().query(AudioTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            AudioItem item = new AudioItem(c);
            // The id joins the podcast id and the file name with an underscore: p01 + _ +
            // p01-1.mp3.
            assertEquals("p01_p01-1.mp3", item.getAudioId());
            assertEquals("DOWNLOADED_RADIO", item.getSource());
            assertEquals(new File(dir, "p01-1.mp3").getPath(), item.getPath());
        }
    }

    @Test
    public void aRetriedFeedQueueCountsOnlyItsNewTasks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FeedItem feed = new FeedItem("f1", "", "ch1", "", "", "t", "", "", "", "https://example.org/a.png",
                "https://example.org/a.mp3", "", new String[0], "", "", 0);
        FeedDownloadQueue queue = new FeedDownloadQueue();
        queue.populateFromFeed(feed, activity);
        // Calling twice checks that the queue counts afresh. With one audio URL and one image URL
        // the feed gives 2 tasks, and pending stays 2 rather than 4.
        queue.populateFromFeed(feed, activity);
        assertEquals(2, queue.getTasks().size());
        assertEquals(2, queue.pending);
    }
}
