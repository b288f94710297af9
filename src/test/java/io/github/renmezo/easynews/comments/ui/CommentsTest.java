/*
 * Opens CommentActivity on one lesson's comment thread and works it through its views against the
 * server StandIn starts: listing, posting, replying, liking, then the single-comment mode. The
 * steps share the server's data and run in order, so each check relies on changes made before it.
 * The single view at the end reads the like and the reply added earlier.
 */
package io.github.renmezo.easynews.comments.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.ui.activity.CommentActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A lesson's comments through CommentActivity against the server stand-in: list, post, reply, like; one comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    /**
     * MODEL picks the mode: 1 shows the thread list and 2 the single comment named by COMMENT_ID.
     * COMMENT_NUM 2 matches the two comments the thread starts with.
     */
    private static Intent comments(int model) {
        return new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("THREAD_ID", "l01")
                .putExtra("COMMENT_NUM", 2).putExtra("COMMENT_TYPE", "LESSON").putExtra("MODEL", model)
                .putExtra("COMMENT_ID", "c01");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listPostReplyAndLike() throws Exception {
        Net.login("hana@example.com", "sakura123");
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, comments(1)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        StandIn.await(() -> list.getChildCount() == 2);
        assertEquals("Ken: とても分かりやすいです。", text(list.getChildAt(0), R.id.comment));
        RecyclerView replies = list.getChildAt(0).findViewById(R.id.replies);
        assertEquals("Hana: ありがとう！", text(replies.getChildAt(0), R.id.reply));

        // A new comment goes first: the list grows from 2 to 3 rows, the sum reads 3, and the
        // comment that was first moves to row 1.
        activity.findViewById(R.id.new_comment).performClick();
        ((EditText) activity.findViewById(R.id.comment_editor)).setText("数字の練習、がんばります");
        activity.findViewById(R.id.send_comment_button).performClick();
        StandIn.await(() -> list.getChildCount() == 3);
        assertEquals("3 comments", ((TextView) activity.findViewById(R.id.comments_sum)).getText().toString());
        assertEquals("Hana: 数字の練習、がんばります", text(list.getChildAt(0), R.id.comment));

        // a reply to Ken's reply names him; a reply to the comment itself names nobody
        View ken = list.getChildAt(1);
        ((RecyclerView) ken.findViewById(R.id.replies)).getChildAt(0).findViewById(R.id.reply_btn).performClick();
        ((EditText) activity.findViewById(R.id.comment_editor)).setText("どういたしまして");
        // The reply is sent to the first reply under the comment now at row 1. It is appended as
        // that comment's second reply, and its text names two authors joined by ▸ before the
        // message.
        activity.findViewById(R.id.send_comment_button).performClick();
        StandIn.await(() -> ((RecyclerView) list.getChildAt(1).findViewById(R.id.replies)).getChildCount() == 2);
        View reply = ((RecyclerView) list.getChildAt(1).findViewById(R.id.replies)).getChildAt(1);
        assertEquals("Hana ▸ Hana: どういたしまして", text(reply, R.id.reply));

        list.getChildAt(1).findViewById(R.id.like_comment).performClick();
        // The test waits for the likes view to become visible, then reads a count of 1.
        StandIn.await(() -> list.getChildAt(1).findViewById(R.id.likes).getVisibility() == View.VISIBLE);
        assertEquals("1 likes", text(list.getChildAt(1), R.id.likes));

        // The single view of the same comment shows the like and both replies left by the steps
        // above.
        CommentActivity single = Robolectric.buildActivity(CommentActivity.class, comments(2)).setup().get();
        StandIn.await(() -> single.findViewById(R.id.comment_item).getVisibility() == View.VISIBLE);
        assertEquals("Ken: とても分かりやすいです。", ((TextView) single.findViewById(R.id.comment)).getText().toString());
        assertEquals("1 likes", ((TextView) single.findViewById(R.id.likes)).getText().toString());
        assertTrue(((RecyclerView) single.findViewById(R.id.replies)).getAdapter().getItemCount() == 2);
    }
}
