/*
 * Calls LessonRepository's lesson and class loaders directly against the StandIn server and checks
 * paging cursors, sort keys and filters. Each loader gets a callback that fills an
 * AtomicReference, and await blocks until that reference is set. The page helper records every
 * list it receives in pages, so lastOfPage can supply the cursor for the request that follows.
 */
package io.github.renmezo.easynews.lessonfavorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.github.renmezo.easynews.StandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The lesson list's paging, sort keys and filters, and the classes' paging, as LessonRepository asks for them. */
@RunWith(RobolectricTestRunner.class)
public class LessonRulesTest {
    private Activity activity;

    /**
     * One server is started for the whole class, so every test in it talks to the same server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Waits until the callback has stored a non-null answer, then takes it and resets the
     * reference to null. A second await on the same reference therefore waits for a new answer
     * instead of returning the old one.
     */
    public static <T> T await(AtomicReference<T> result) throws InterruptedException {
        StandIn.await("an answer", () -> result.get() != null);
        return result.getAndSet(null);
    }

    /** "ids|hasMore" of one page of lessons. */
    private String page(String sortKey, int level, int category, Lesson last) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // With no previous lesson the cursor is an empty id and -1 for both the update time and
        // the like count. Otherwise all three values come from the last lesson held.
        LessonRepository.loadLessons(activity, sortKey, level, category, last == null ? "" : last.getId(),
                last == null ? -1 : last.getUpdatedAt(), last == null ? -1 : last.getLikeCount(), (hasMore, lessons) -> {
                    List<String> ids = new ArrayList<>();
                    for (Lesson l : lessons) ids.add(l.getId());
                    pages.add(lessons);
                    result.set(String.join(",", ids) + "|" + hasMore);
                });
        return await(result);
    }

    /**
     * Each received page is appended here, inside the callback and before the result is set, so
     * lastOfPage can read it as soon as await returns.
     */
    private final List<List<Lesson>> pages = new ArrayList<>();

    /**
     * Throws if no page has arrived yet or if the last page is empty.
     */
    private Lesson lastOfPage() {
        List<Lesson> p = pages.get(pages.size() - 1);
        return p.get(p.size() - 1);
    }

    @Test
    public void lessonsArePagedOnTheirSortKeyAndFiltered() throws Exception {
        assertEquals("l03,l02,l01,l04|true", page("last_updated_date", 0, 0, null));
        assertEquals("l05|false", page("last_updated_date", 0, 0, lastOfPage()));
        assertEquals("l01,l05,l02,l04|true", page("likes", 0, 0, null));
        assertEquals(12, pages.get(pages.size() - 1).get(0).getLikeCount());
        assertEquals("l03|false", page("likes", 0, 0, lastOfPage()));
        // level 1 = N5/N4, category 3 = kanji, 4 = conversation
        assertEquals("l02,l01,l04|false", page("last_updated_date", 1, 0, null));
        assertEquals("l03|false", page("last_updated_date", 0, 3, null));
        assertEquals("l02,l05|false", page("last_updated_date", 0, 4, null));
    }

    @Test
    public void classesComeInIndexOrderPagedFromTheLastHeld() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        List<ClassItem> held = new ArrayList<>();
        LessonRepository.MoreLessonsCallback callback = (hasMore, classes) -> {
            held.addAll(classes);
            result.set(classes.size() + "|" + hasMore);
        };
        // The first class page is requested with an empty key and index 0. The second request
        // passes the key and index of the last class held, and position 4 then holds the class
        // with index 5.
        LessonRepository.loadClasses(activity, "l04", "", 0, callback);
        assertEquals("4|true", await(result));
        ClassItem last = held.get(held.size() - 1);
        LessonRepository.loadClasses(activity, "l04", last.getKey(), last.getIndex(), callback);
        assertEquals("1|false", await(result));
        assertEquals(5, held.get(4).getIndex());
        assertEquals(2, held.get(4).getType());
        assertTrue(held.get(2).hasVideo());
        assertFalse(held.get(0).hasVideo());
    }
}
