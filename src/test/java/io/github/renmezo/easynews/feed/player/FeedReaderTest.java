/*
 * Opens FeedDetailActivity with feeds taken from the server's store or built by hand, and checks
 * what the reader shows and does. listed turns a stored feed record into a FeedItem the way a feed
 * list would. reader launches the activity with the feed and its downloaded flag as extras, and
 * html reads back what a WebView was last loaded with. Tests cover the article with its
 * translator, player sheet, report and channel link, the media-only pages, furigana and word
 * analysis, full-screen video with the back key, and a downloaded video. The server started once
 * in startServer is shared by every test and collects the reports the app sends.
 */
package io.github.renmezo.easynews.feed.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.feed.feeds.FeedParser;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.dialog2.TranslatorDialog;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.feedsheet.ActionMenuDialog;
import io.github.renmezo.easynews.preferences.UsageCountPrefs;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.server.Store;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.syntax.ArticleMetadataDialog;
import io.github.renmezo.easynews.ui.activity.ChannelDetailActivity;
import io.github.renmezo.easynews.feeddetail.video.LocalFeedVideoFragment;
import io.github.renmezo.easynews.player.feed.RemoteAudioFragment;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The feed reader (FeedDetailActivity) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class FeedReaderTest {
    // Set in startServer. Its db holds the stored feeds and gathers submitted reports.
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /** The feed as a list shows it (with its channel's logo). */
    static FeedItem listed(EasyNewsServer server, String id) throws Exception {
        // deepCopy keeps the stored record unchanged when the logo URL is added to it.
        JsonObject feed = Store.find(server.db.feeds, "id", id).deepCopy();
        // For f0101 in channel ch01 this gives <baseUrl>/ch01/logo.png.
        feed.addProperty("channel_logo_url", server.baseUrl() + "/" + feed.get("channel_id").getAsString() + "/logo.png");
        // parseFeeds takes a JSON array, so the one object is wrapped in brackets and the single
        // parsed item is taken.
        return FeedParser.parseFeeds(new JSONArray("[" + feed + "]")).get(0);
    }

    static FeedDetailActivity reader(FeedItem feed, boolean downloaded) {
        // Uses the same extra names, feed and is_downloaded_feed, that the downloads list sends
        // when it opens a saved feed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity.class)
                .putExtra("feed", feed).putExtra("is_downloaded_feed", downloaded);
        // setup() runs the activity through create, start and resume, so its views exist once this
        // returns.
        return Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
    }

    static String html(FeedDetailActivity activity, int id) {
        WebView view = activity.findViewById(id);
        // Gives an empty string while nothing has been loaded, so contains checks fail instead of
        // throwing.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // Returns the first attached fragment of the type, or null when there is none, which
            // the assertNotNull calls rely on.
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    @Test
    public void articleTranslateAudioAndReport() throws Exception {
        SessionRouting.startService();
        FeedItem feed = listed(server, "f0101");
        // A 60000 ms duration with a 10 ms preparation delay lets the shadow player prepare the
        // feed's audio URL when the fab starts playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(feed.getAudioUrl()), new ShadowMediaPlayer.MediaInfo(60000, 10));
        FeedDetailActivity activity = reader(feed, false);
        // The spinner turning GONE marks the end of loading, and only after that are the title and
        // content HTML read.
        StandIn.await(() -> activity.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        assertTrue(html(activity, R.id.feed_title).contains("東京で初雪が降りました"));
        assertTrue(html(activity, R.id.feed_content).contains("朝は道が滑りやすくなっています。"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feed_image).getVisibility());

        activity.findViewById(R.id.translator).performClick();
        // An idle of 100 ms lets the dialog transaction commit before the fragment lookup.
        StandIn.idle(100);
        assertNotNull(shown(activity.getSupportFragmentManager(), TranslatorDialog.class));

        activity.findViewById(R.id.fab).performClick();
        StandIn.idle(300);
        assertEquals(3, PlaybackManager.getPlaylistType());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(FeedPlayerSheet.TAG));

        activity.findViewById(R.id.popupMenu).performClick();
        StandIn.idle(100);
        // The report item sits in the action menu opened by popupMenu, and it opens the dialog
        // tagged report_feed_dialog.
        shown(activity.getSupportFragmentManager(), ActionMenuDialog.class).getView().findViewById(R.id.report).performClick();
        StandIn.idle(100);
        View report = ((Fragment) activity.getSupportFragmentManager().findFragmentByTag("report_feed_dialog")).getView();
        ((EditText) report.findViewById(R.id.feedback_edit)).setText("広告が多すぎます");
        report.findViewById(R.id.btn_submit).performClick();
        // The report reaches the server asynchronously, so its arrival is awaited. Its reason is
        // the typed text and its title is the feed's title.
        StandIn.await(() -> server.db.reports.size() == 1);
        assertEquals("広告が多すぎます", server.db.reports.get(0).get("reason").getAsString());
        assertEquals("東京で初雪が降りました", server.db.reports.get(0).get("title").getAsString());

        activity.findViewById(R.id.channel_logo).performClick();
        // Robolectric records the started intent instead of launching it, so its target class and
        // channel_id extra can be read.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ch01", next.getStringExtra("channel_id"));
    }

    @Test
    public void aPostWithoutArticleTextOpensItsMediaPage() {
        // Audio URL only, no article text, not downloaded: the reader shows RemoteAudioFragment.
        FeedItem audio = new FeedItem("f0601", "", "ch06", "", "", "小寒", "", "", "", "", server.baseUrl() + "/media/f0601.mp3",
                "", new String[0], "", "2025-01-05", 0);
        assertNotNull(shown(reader(audio, false).getSupportFragmentManager(), RemoteAudioFragment.class));
        // Video URL only and opened as downloaded: the reader shows LocalFeedVideoFragment.
        FeedItem video = new FeedItem("f0202", "", "ch02", "", "", "京都", "", "", "", "", "", server.baseUrl() + "/media/f0202.mp4",
                new String[0], "", "2025-01-03", 0);
        assertNotNull(shown(reader(video, true).getSupportFragmentManager(), LocalFeedVideoFragment.class));
    }

    /** What the page's link client (set once the page has loaded) does with a tap on the link. */
    static void tapLink(WebView view, String url) {
        // onPageFinished is called first, because the link handling is set up once the page has
        // loaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        // A request for a user tap on a main-frame GET with no headers.
        WebResourceRequest tap = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // The client receives the tap the way the WebView would pass it.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, tap);
    }

    @Test
    public void furiganaAndWordAnalysisFromTheServer() throws Exception {
        FeedDetailActivity activity = reader(listed(server, "f0101"), false);
        StandIn.await(() -> activity.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        // Furigana is off when the reader opens, so there are no ruby tags yet.
        assertFalse(html(activity, R.id.feed_content).contains("<ruby>"));

        activity.findViewById(R.id.furigana_toggle).performClick();
        // The furigana markup is awaited, then 東京 is checked with its rt reading, and the title is
        // checked for readings too.
        StandIn.await(() -> html(activity, R.id.feed_content).contains("<ruby>"));
        assertTrue(html(activity, R.id.feed_content).contains("<ruby>東京<rt>とうきょう</rt></ruby>"));
        assertTrue(html(activity, R.id.feed_title).contains("<rt>"));
        // Turning furigana on counts one use. Turning it off restores the plain text at once, with
        // no wait.
        assertEquals(1, UsageCountPrefs.getFuriganaCount(activity));
        activity.findViewById(R.id.furigana_toggle).performClick();
        assertFalse(html(activity, R.id.feed_content).contains("<ruby>"));

        activity.findViewById(R.id.syntax_analyze_toggle).performClick();
        StandIn.await(() -> html(activity, R.id.feed_content).contains("meta.data"));
        // The group captures everything after the question mark up to the closing quote of the
        // href. group() is the whole URL that gets tapped.
        Matcher word = Pattern.compile("https://meta\\.data/\\?([^\"]+)").matcher(html(activity, R.id.feed_content));
        assertTrue(word.find());
        tapLink(activity.findViewById(R.id.feed_content), word.group());
        StandIn.idle(100);
        // Tapping a meta.data link opens ArticleMetadataDialog.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ArticleMetadataDialog.TAG));
    }

    @Test
    public void videoGoesFullScreenAndBackLeavesItFirst() throws Exception {
        FeedDetailActivity activity = reader(listed(server, "f0202"), false);
        StandIn.await(() -> activity.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        StandardGSYVideoPlayer player = activity.findViewById(R.id.video_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        player.getFullscreenButton().performClick();
        // Going full screen switches the activity to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The first back press leaves full screen and returns to portrait without finishing the
        // activity. Only the second back press finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadedVideoWithoutImagePlays() throws Exception {
        FeedItem feed = new FeedItem("f9", "", "ch02", "日本の旅", "https://example.org/ch02.png", "動画", "", "<p>動画です</p>", "", "", "",
                "https://example.org/v.mp4", new String[0], "", "", 0);
        // The path is relative, like the feeds/<channel>/<feed>/ paths the downloads list hands to
        // the reader.
        feed.setVideoPath("feeds/ch02/f9/v.mp4");
        feed.setDownloadDate(1735862400);
        FeedDetailActivity activity = reader(feed, true);
        // With no image URL, the video player is still shown and the HTML content still renders.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_player).getVisibility());
        assertTrue(html(activity, R.id.feed_content).contains("動画です"));
    }
}
