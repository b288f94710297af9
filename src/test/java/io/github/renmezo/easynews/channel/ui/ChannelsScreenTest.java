/*
 * Drives the Channels screen's home, explore and favorites tabs inside MainActivity and checks
 * their lists against the EasyNewsServer that StandIn.start returns. Each test builds the screen
 * with channelsScreen, which hosts a new ChannelsFragment and switches the bottom navigation to
 * one tab. The test then pages, sorts, searches or refreshes through real views and waits on
 * StandIn until the views settle. The server is started once for the class, so every test here
 * reads the same server data.
 */
package io.github.renmezo.easynews.channel.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.adapter.FeedAdapter;
import io.github.renmezo.easynews.adapter.PagedChannelAdapter;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.feedsheet.ActionMenuDialog;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** The Channels screen's three tabs in the main screen's content container, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsScreenTest {
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /**
     * The tab is a bottom navigation item id such as R.id.action_home. Selecting it after the
     * fragment is hosted switches the content, and the short idle lets that switch run before
     * callers look up views.
     */
    static MainActivity channelsScreen(int tab) throws Exception {
        MainActivity activity = StandIn.host(new ChannelsFragment());
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(tab);
        StandIn.idle(100);
        return activity;
    }

    /** Scrolls the list to its end (which asks for the next page) until the condition holds. */
    static void scrollUntil(RecyclerView list, java.util.function.BooleanSupplier done) throws Exception {
        // The lambda scrolls before it checks, so each check StandIn.await makes also moves the
        // list 10,000 px further down, which reaches the end and asks for the next page.
        StandIn.await(() -> {
            list.scrollBy(0, 10_000);
            return done.getAsBoolean();
        });
    }

    /**
     * getFeeds holds feed items only, not the ad rows the adapter also shows: the home test sees 8
     * titles while the adapter counts 10 rows.
     */
    static List<String> feedTitles(RecyclerView list) {
        return ((FeedAdapter) list.getAdapter()).getFeeds().stream().map(FeedItem::getTitle).collect(Collectors.toList());
    }

    /** What pulling the list down does: the layout's refresh listener runs. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The private listener field is read by reflection; if the library renames it,
        // getDeclaredField throws NoSuchFieldException and the test fails here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The row count the list is told of: set by a full change, raised by each insertion. */
    private static int[] rowsTold(RecyclerView list) {
        // The count starts from the current size, a full change resets it and each insertion adds
        // to it. Comparing it with getItemCount() catches a row inserted without being announced,
        // or announced twice.
        int[] told = {list.getAdapter().getItemCount()};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told[0] = list.getAdapter().getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { told[0] += count; }
        });
        return told;
    }

    @Test
    public void homeFeedsPageOnNewestFirstAndRefreshStartsAgain() throws Exception {
        MainActivity activity = channelsScreen(R.id.action_home);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // 8 feeds, 4 a page: the second page goes on from the last feed of the first; an ad row heads each page
        scrollUntil(list, () -> list.getAdapter().getItemCount() == 10);
        // The awaited 10 rows are 2 pages of 1 ad row plus 4 feeds. The 8 titles are the feeds
        // alone: page one's four, then page two's.
        assertEquals(List.of("東京で初雪が降りました", "図書館が新しくなりました", "雪の中の温泉", "京都の古い町並み", "みそ汁の作り方",
                "月はどうして形が変わるのか", "高校野球の決勝", "小寒"), feedTitles(list));
        list.scrollToPosition(0);
        StandIn.idle(100);
        // Position 1 is the first feed, because position 0 is the first page's ad row.
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        // The expected info line is built with the same DateUtils call on the feed's
        // epoch-millisecond time and the current clock, so the check does not depend on when the
        // test runs.
        assertEquals("やさしい日本語ニュース · #天気 · " + android.text.format.DateUtils.getRelativeTimeSpanString(1735948800000L,
                System.currentTimeMillis(), 0L, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE),
                ((TextView) first.findViewById(R.id.info)).getText().toString());
        WebView title = first.findViewById(R.id.title);
        // The title is rendered in a WebView, so the check reads the HTML last passed to
        // loadDataWithBaseURL.
        assertEquals(true, shadowOf(title).getLastLoadDataWithBaseURL().data.contains("東京で初雪が降りました"));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swiperefresh_layout);
        pullToRefresh(refresh);
        StandIn.await(() -> !refresh.isRefreshing());
        // A refresh loads the first page again and replaces the list, so the 8 feeds fall back to
        // 4.
        assertEquals(4, feedTitles(list).size());
    }

    @Test
    public void exploreSortsChannelsAndSearchesChannelsAndFeeds() throws Exception {
        MainActivity activity = channelsScreen(R.id.action_explore);
        RecyclerView channels = activity.findViewById(R.id.recyclerview);
        PagedChannelAdapter adapter = (PagedChannelAdapter) channels.getAdapter();
        // The wait also covers the swipe layout's refresh ending, so the first load is over before
        // the sort chip is clicked.
        scrollUntil(channels, () -> adapter.getChannels().size() == 6 && !((SwipeRefreshLayout) activity.findViewById(R.id.swiperefresh_layout)).isRefreshing());
        assertEquals(List.of("ch01", "ch02", "ch03", "ch04", "ch05", "ch06"), ids(adapter));

        ChipGroup sort = activity.findViewById(R.id.sort_by_chip_group);
        // The second chip re-sorts the same six channels, which then start with ch05.
        sort.getChildAt(1).performClick();
        StandIn.idle(100);
        scrollUntil(channels, () -> adapter.getChannels().size() == 6);
        assertEquals(List.of("ch05", "ch01", "ch02", "ch03", "ch04", "ch06"), ids(adapter));

        EditText search = activity.findViewById(R.id.search_editor);
        search.setText("の");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Once searching is GONE, each inline result list holds 4 hits. The sheets opened next
        // load 6 channels and 7 feeds, so the inline lists show only part of each result set.
        StandIn.await(() -> activity.findViewById(R.id.searching).getVisibility() == View.GONE);
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.channel_search_results)).getAdapter().getItemCount());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.feed_search_results)).getAdapter().getItemCount());
        activity.findViewById(R.id.more_channel_btn).performClick();
        activity.findViewById(R.id.more_feed_btn).performClick();
        StandIn.idle(100);
        // Both sheets are looked up by their TAG constants after the idle has let both clicks'
        // fragment transactions run.
        DialogFragment moreChannels = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchChannelSheet.TAG);
        DialogFragment moreFeeds = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchResultsSheet.TAG);
        PagedChannelAdapter allChannels = (PagedChannelAdapter) ((RecyclerView) moreChannels.getView().findViewById(R.id.recyclerview)).getAdapter();
        RecyclerView allFeeds = moreFeeds.getView().findViewById(R.id.recyclerview);
        StandIn.await(() -> allChannels.getChannels().size() == 6 && feedTitles(allFeeds).size() == 7);

        // a feed hit's menu: download and share (its title and address)
        RecyclerView feedHits = activity.findViewById(R.id.feed_search_results);
        feedHits.getChildAt(0).findViewById(R.id.popup_menu).performClick();
        StandIn.idle(100);
        View menu = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ActionMenuDialog).findFirst().get().getView();
        // This feed menu hides its report entry.
        assertEquals(View.GONE, menu.findViewById(R.id.report).getVisibility());
        menu.findViewById(R.id.share).performClick();
        // The started activity is a chooser, and its EXTRA_INTENT is the share intent itself. That
        // intent's text is a fixed prefix, the feed title, a newline and the feed's address under
        // the server's base URL.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[ELer]: 東京で初雪が降りました\n" + server.baseUrl() + "/feeds/f0101", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static List<String> ids(PagedChannelAdapter adapter) {
        return adapter.getChannels().stream().map(Channel::getId).collect(Collectors.toList());
    }

    @Test
    public void myChannelsAndTheirFeedsOnceLoggedIn() throws Exception {
        Net.login("hana@example.com", "sakura123");
        MainActivity activity = channelsScreen(R.id.action_home);
        // the home feeds come first (and with them the app's API token the channel rows are read with)
        StandIn.await(() -> ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount() > 0);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_favorite);
        StandIn.idle(100);
        RecyclerView myChannels = activity.findViewById(R.id.my_channels);
        RecyclerView myFeeds = activity.findViewById(R.id.my_feeds);
        // The wait also requires a non-empty channel name, because a row can be on screen before
        // its name has been read.
        StandIn.await(() -> feedTitles(myFeeds).size() == 3 && myChannels.getChildCount() == 2
                && ((TextView) myChannels.getChildAt(1).findViewById(R.id.channel_name)).getText().length() > 0);
        assertEquals(List.of("東京で初雪が降りました", "図書館が新しくなりました", "小寒"), feedTitles(myFeeds));
        assertEquals("季節のことば", ((TextView) myChannels.getChildAt(1).findViewById(R.id.channel_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favorites_container).getVisibility());
        // a single page (no more to come) on refresh
        int[] told = rowsTold(myFeeds);
        // The feeds list sits directly in its own SwipeRefreshLayout, which is the one pulled
        // here.
        pullToRefresh((SwipeRefreshLayout) myFeeds.getParent());
        StandIn.await(() -> !((SwipeRefreshLayout) myFeeds.getParent()).isRefreshing());
        // A refresh that announced an extra insertion, for example for a next page, would leave
        // told[0] larger than the adapter's count.
        assertEquals(myFeeds.getAdapter().getItemCount(), told[0]);

        activity.findViewById(R.id.all_btn).performClick();
        StandIn.idle(100);
        // The all button opens the subscribed-channels sheet. Its list shows the same two rows,
        // the second titled with the channel name checked above.
        DialogFragment all = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SubscribedChannelsSheet.TAG);
        RecyclerView allList = all.getView().findViewById(R.id.recyclerview);
        StandIn.await(() -> allList.getChildCount() == 2
                && ((TextView) allList.getChildAt(1).findViewById(R.id.title)).getText().toString().equals("季節のことば"));
    }
}
