/*
 * Shows LessonClassesSheet and FavoriteLessonsSheet on a MainActivity running against the StandIn
 * server, with SessionRouting's shadows installed and its service started before each test.
 * loadLesson fetches a lesson, and the sheet's list is awaited until its adapter has rows. The
 * list is then measured and laid out by hand so that view holders exist. tap clicks a row, drains
 * the main looper and reports which activity was started. The tests cover three things: the
 * paid-class gate switched by NetworkUtils.setSecondFlag, the page that ClassDetailActivity
 * chooses for each class type, and a favourite toggle reaching both FavoriteStore and the server's
 * user record.
 */
package io.github.renmezo.easynews.lessonsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.classdetail.player.AudioPlayerFragment;
import io.github.renmezo.easynews.classdetail.player.ClassDetailVideoFragment;
import io.github.renmezo.easynews.classdetail.player.RichTextFragment;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.lessonfavorite.ClassItem;
import io.github.renmezo.easynews.lessonfavorite.FavoriteStore;
import io.github.renmezo.easynews.lessonfavorite.Lesson;
import io.github.renmezo.easynews.lessonfavorite.LessonRepository;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.ClassDetailActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.view.RubyWebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

/** A lesson's classes sheet (the prime gate), the class pages by type, and favourite lessons, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class LessonClassesTest {
    // Kept so that tests can read the server's database directly, as the favourites test does at
    // its end.
    private static EasyNewsServer server;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void setUp() {
        SessionRouting.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Lesson lesson(String id) throws InterruptedException {
        AtomicReference<Lesson> lesson = new AtomicReference<>();
        LessonRepository.loadLesson(activity, id, lesson::set);
        StandIn.await(() -> lesson.get() != null);
        return lesson.get();
    }

    private RecyclerView showClasses(Lesson lesson) throws InterruptedException {
        LessonClassesSheet sheet = LessonClassesSheet.newInstance(lesson);
        sheet.show(activity.getSupportFragmentManager(), "classes");
        StandIn.await(() -> sheet.getView() != null);
        RecyclerView list = sheet.getView().findViewById(R.id.recyclerview);
        // The sheet's view can exist before its rows arrive, so the wait is for a non-empty
        // adapter before any layout happens.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Without a measure and layout pass the list binds no view holders, and
        // findViewHolderForAdapterPosition would find none. A width of 1080 and a height of up to
        // 4000 leave room for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** Taps row i; the ClassDetailActivity it starts, or null. */
    private Intent tap(RecyclerView list, int i) throws InterruptedException {
        StandIn.await(() -> list.findViewHolderForAdapterPosition(i) != null);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        // Idling the main looper runs the work the click queued, such as starting an activity or
        // showing a dialog, before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each tap sees only what it started
        // itself. A null result means no activity was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void paidLessonOpensItsFirstClassAloneUnlessPrime() throws Exception {
        Lesson paid = lesson("l02");
        RecyclerView list = showClasses(paid);
        assertEquals(2, list.getAdapter().getItemCount());
        Intent first = tap(list, 0);
        assertEquals(ClassDetailActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("l02-c1", ((ClassItem) first.getParcelableExtra("class")).getKey());
        assertTrue(first.getStringExtra("lesson_img_url").endsWith("/lesson/travel.png"));

        // Without the flag, the second class of the paid lesson starts no activity and shows the
        // upgrade plan dialog instead.
        assertNull(tap(list, 1));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("upgrade_plan_dialog"));

        // With the flag set, the same row opens its class. The flag is cleared again afterwards so
        // the code that follows runs without it.
        NetworkUtils.setSecondFlag(activity, true);
        assertEquals("l02-c2", ((ClassItem) tap(list, 1).getParcelableExtra("class")).getKey());
        NetworkUtils.setSecondFlag(activity, false);

        // In the free lesson, the third class opens with the flag cleared.
        Lesson free = lesson("l01");
        RecyclerView freeList = showClasses(free);
        assertEquals("l01-c3", ((ClassItem) tap(freeList, 2).getParcelableExtra("class")).getKey());
    }

    @Test
    public void aClassShowsTheVideoAudioOrRichTextPageOfItsType() throws Exception {
        RecyclerView list = showClasses(lesson("l01"));
        // Expected page classes in row order, one for each of l01's first three rows.
        Class<?>[] pages = {ClassDetailVideoFragment.class, AudioPlayerFragment.class, RichTextFragment.class};
        for (int i = 0; i < 3; i++) {
            Intent intent = tap(list, i);
            // The tap's intent is replayed into a new ClassDetailActivity, and the looper is idled
            // so that its fragment is in the container before the container is read.
            ClassDetailActivity detail = Robolectric.buildActivity(ClassDetailActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = detail.getSupportFragmentManager().findFragmentById(R.id.class_detail_container);
            assertEquals(pages[i], page.getClass());
            if (i == 1) {
                // the audio page loads the class's sound as a one-item lesson playlist (type 9)
                StandIn.await(() -> PlaybackManager.getPlaylistType() == 9);
                assertEquals(((ClassItem) intent.getParcelableExtra("class")).getAudioPath(), PlaybackManager.getPlaylist().get(0).getPath());
            }
            if (i == 2) {
                RubyWebView content = page.getView().findViewById(R.id.class_content);
                assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("日本から来ました"));
            }
        }
    }

    @Test
    public void favouriteLessonsAreListedAndToggledFromTheClassesSheet() throws Exception {
        // Logs in first so that both the favourites sheet and the toggle act for that user, whose
        // record is u1001.
        Net.login(activity, "hana@example.com", "sakura123");

        FavoriteLessonsSheet favorites = FavoriteLessonsSheet.newInstance();
        favorites.show(activity.getSupportFragmentManager(), FavoriteLessonsSheet.TAG);
        StandIn.await(() -> favorites.getView() != null);
        RecyclerView rows = favorites.getView().findViewById(R.id.recyclerview);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 4000);
        // The logged-in user starts with exactly one favourite lesson.
        assertEquals(1, rows.getAdapter().getItemCount());
        android.widget.TextView title = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lesson_title);
        // The title is polled rather than read once, because it is filled in after the row is
        // bound.
        StandIn.await(() -> "はじめての文法".contentEquals(title.getText()));

        LessonClassesSheet sheet = LessonClassesSheet.newInstance(lesson("l03"));
        sheet.show(activity.getSupportFragmentManager(), "classes");
        StandIn.await(() -> sheet.getView() != null);
        sheet.getView().findViewById(R.id.favorites_toggle).performClick();
        // The toggle is checked in two places: first the local FavoriteStore, then the lesson list
        // stored for u1001 in the server database.
        StandIn.await(() -> FavoriteStore.isFavorite(activity, "l03"));
        assertTrue(server.db.users.get("u1001").lessons.contains("l03"));
    }
}
