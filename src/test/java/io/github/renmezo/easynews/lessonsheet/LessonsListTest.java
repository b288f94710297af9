/*
 * Runs LessonsFragment inside a MainActivity against the StandIn server as a logged-in user. It
 * checks paging, voting, opening comments, the sort and filter buttons, and the notice shown when
 * nothing matches. Rows are found through the adapter's lesson list and mapped to adapter
 * positions that skip the banner rows. The list is laid out again and again so that newly arrived
 * lessons get bound views before anything is clicked. Votes are read from the server's likes
 * table. The second test stops the server and then restarts it.
 */
package io.github.renmezo.easynews.lessonsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.adapter.LessonAdapter;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.lessonfavorite.Lesson;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.CommentActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The lessons screen in MainActivity's content: pages, filters, like and dislike, comments, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LessonsListTest {
    /**
     * Reassigned whenever the server restarts, so that vote always reads the live database.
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

    private static List<String> ids(LessonAdapter adapter) {
        List<String> ids = new ArrayList<>();
        for (Lesson l : adapter.getLessons()) ids.add(l.getId());
        return ids;
    }

    /** Lays the list out after the replies that came in, so that its rows stand for the lessons as they are now. */
    private static void layout(RecyclerView list) {
        // Idling first lets replies that were already posted to the main thread update the adapter
        // before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // An exact height of 20000 fits every row of these few pages, so each row gets a bound
        // view holder. It also brings the last row into view, which is what asks for the next
        // page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The row of a lesson: pages of 4, each after a banner row. */
    private static View row(RecyclerView list, String id) throws InterruptedException {
        int i = ids((LessonAdapter) list.getAdapter()).indexOf(id);
        AtomicReference<RecyclerView.ViewHolder> holder = new AtomicReference<>();
        // The layout is repeated inside the wait because the row may not be bound until more
        // replies have arrived.
        StandIn.await(() -> {
            layout(list);
            // A banner row comes before each page of four lessons, so lesson i sits at adapter
            // position i + 1 + i / 4. For example, l04 at index 3 goes to 3 + 1 + 0 = 4, and l05
            // at index 4 goes to 4 + 1 + 1 = 6.
            holder.set(list.findViewHolderForAdapterPosition(i + 1 + i / 4));
            return holder.get() != null;
        });
        return holder.get().itemView;
    }

    private static JsonObject vote(String user, String lesson) {
        // The key is the user id and the lesson id joined by one space. A null result means no
        // vote has been stored yet.
        return server.db.likes.get(user + " " + lesson);
    }

    /** Ken's lessons page, once its first page of four lessons has loaded. */
    private static LessonsFragment firstPage(MainActivity activity) throws Exception {
        Net.login(activity, "ken@example.com", "fuji2024");
        LessonsFragment fragment = StandIn.show(activity, new LessonsFragment());
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        list.setItemAnimator(null);
        StandIn.await(() -> ((LessonAdapter) list.getAdapter()).getLessons().size() == 4);
        return fragment;
    }

    @Test
    public void pagesFiltersVotesAndComments() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LessonsFragment fragment = firstPage(activity);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        LessonAdapter adapter = (LessonAdapter) list.getAdapter();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.no_match_doc).getVisibility());

        // the last row in sight asks for the next page
        layout(list);
        // Five lessons in all, so the second page holds only l05.
        StandIn.await(() -> adapter.getLessons().size() == 5);
        assertEquals(List.of("l03", "l02", "l01", "l04", "l05"), ids(adapter));
        assertEquals(7, adapter.getItemCount()); // a banner row on each page
        layout(list);

        row(list, "l03").findViewById(R.id.likes).performClick();
        StandIn.await(() -> vote("u1002", "l03") != null);
        assertTrue(vote("u1002", "l03").get("like").getAsBoolean());
        row(list, "l02").findViewById(R.id.dislikes).performClick();
        StandIn.await(() -> vote("u1002", "l02") != null);
        assertFalse(vote("u1002", "l02").get("like").getAsBoolean());
        // Index 1 is l02, so its dislike count reaching 1 shows that the adapter took in the vote.
        StandIn.await(() -> adapter.getLessons().get(1).getDislikeCount() == 1);

        row(list, "l01").findViewById(R.id.comments).performClick();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("l01", comments.getStringExtra("THREAD_ID"));
        assertEquals("LESSON", comments.getStringExtra("COMMENT_TYPE"));

        // sorted on likes: l03 has 3 + ken's like now
        fragment.getView().findViewById(R.id.sort_likes).performClick();
        // Changing the sort reloads from the first page, so the list drops back to four lessons
        // with l01 first.
        StandIn.await(() -> adapter.getLessons().size() == 4 && adapter.getLessons().get(0).getId().equals("l01"));
        fragment.getView().findViewById(R.id.category_kanji).performClick();
        StandIn.await(() -> ids(adapter).equals(List.of("l03")));
        // The kanji filter leaves only l03, and its count of 4 includes the like given above.
        assertEquals(4, adapter.getLessons().get(0).getLikeCount());
        fragment.getView().findViewById(R.id.level_advanced).performClick();
        // An empty result gives no size to wait for, so the wait ends when the refresh indicator
        // stops.
        StandIn.await(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) fragment.getView()
                .findViewById(R.id.swiperefresh_layout)).isRefreshing());
        assertTrue(adapter.getLessons().isEmpty());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.no_match_doc).getVisibility());
    }

    @Test
    public void aLikeThatFailsOnTheNetworkCanBeTappedAgain() throws Exception {
        LessonsFragment fragment = firstPage(Robolectric.buildActivity(MainActivity.class).setup().get());
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview);
        View likes = row(list, "l03").findViewById(R.id.likes);

        // While the server is down the like request fails, and the button must become clickable
        // again. The finally block restarts the server even if the wait fails, because the class's
        // other test and the AfterClass hook rely on it.
        StandIn.stop();
        try {
            likes.performClick();
            StandIn.await(likes::isClickable);
        } finally {
            server = StandIn.start();
        }
    }
}
