/*
 * Opens ChannelDetailActivity for channel ch02 after logging in through Net. It checks the posts,
 * follower count and follow button, follows and unfollows, then opens a tag's bottom sheet. Lists
 * are read from the PagedFeedAdapter's feeds as ids, and each server round trip is awaited before
 * asserting.
 */
package io.github.renmezo.easynews.channel.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.adapter.PagedFeedAdapter;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.ui.activity.ChannelDetailActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/** A channel's page (ChannelDetailActivity) against the server stand-in: its posts, follow and unfollow, a tag's posts. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPageTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    private static List<String> ids(RecyclerView list) {
        // Maps the adapter's loaded feeds to their ids, so the assertions compare content and
        // order without depending on how the rows are drawn.
        return ((PagedFeedAdapter) list.getAdapter()).getFeeds().stream().map(FeedItem::getId).collect(Collectors.toList());
    }

    private static String text(ChannelDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void followUnfollowAndATagsPosts() throws Exception {
        // The follow button acts for the logged-in user, so the login comes before the activity is
        // built.
        Net.login("hana@example.com", "sakura123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelDetailActivity.class).putExtra("channel_id", "ch02");
        ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
        RecyclerView posts = activity.findViewById(R.id.recyclerview);
        // Posts arrive asynchronously, so the test waits for two ids before checking their order.
        StandIn.await(() -> ids(posts).size() == 2);
        assertEquals(List.of("f0201", "f0202"), ids(posts));
        assertEquals("日本の旅", text(activity, R.id.title));
        assertEquals("85 followers", text(activity, R.id.followers_num));
        assertEquals("Follow", text(activity, R.id.follow));

        // Following adds one to the count, 85 → 86, and turns the label into Unfollow; the button
        // being visible again marks the end of the request.
        activity.findViewById(R.id.follow).performClick();
        StandIn.await(() -> activity.findViewById(R.id.follow).getVisibility() == View.VISIBLE);
        assertEquals("86 followers", text(activity, R.id.followers_num));
        assertEquals("Unfollow", text(activity, R.id.follow));
        // Unfollowing undoes it: 86 → 85 and the label back to Follow.
        activity.findViewById(R.id.follow).performClick();
        StandIn.await(() -> activity.findViewById(R.id.follow).getVisibility() == View.VISIBLE);
        assertEquals("85 followers", text(activity, R.id.followers_num));
        assertEquals("Follow", text(activity, R.id.follow));

        ChipGroup tags = activity.findViewById(R.id.tags_group);
        ((Chip) tags.getChildAt(1)).setChecked(true);
        StandIn.idle(100);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("io.github.renmezo.easynews.ui.fragment.channel.ChannelTagBottomSheetFragment");
        assertEquals("#温泉", ((TextView) sheet.getView().findViewById(R.id.tag)).getText().toString());
        RecyclerView tagged = sheet.getView().findViewById(R.id.recyclerview);
        StandIn.await(() -> ids(tagged).size() == 1);
        // The #温泉 tag has only f0201 among this channel's posts, so the sheet lists that one post.
        assertEquals(List.of("f0201"), ids(tagged));
    }
}
