package io.github.renmezo.easynews.podcast;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.lessonfavorite.LessonRulesTest;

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

/**
 * The catalogue's paging as PodcastListFragment asks for it (the next page from the last podcast held: its link, favourites and
 * creation date), its two sort keys, and the category keys as the list sends them ("_" as "+").
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastRulesTest {
    private Activity activity;
    private Podcast last;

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

    /** "ids|hasNext" of the page after the podcast last held (none: the first page). */
    private String page(String sortKey, String category, boolean next) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        PodcastApi.listPodcasts(activity, sortKey, category.replace("_", "+"),
                next ? last.getUrl() : "", next ? last.getFavorites() : -1, next ? last.getCreateDate() : 0,
                (hasNext, podcasts) -> {
                    List<String> ids = new ArrayList<>();
                    for (Podcast p : podcasts) ids.add(p.getId());
                    if (!podcasts.isEmpty()) last = podcasts.get(podcasts.size() - 1);
                    result.set(String.join(",", ids) + "|" + hasNext);
                });
        return LessonRulesTest.await(result);
    }

    @Test
    public void pagesFollowTheSortKeyFromTheLastPodcastHeld() throws Exception {
        assertEquals("p01,p02,p03,p04|true", page("create_date", "", false));
        assertEquals("p05|false", page("create_date", "", true));
        // p03 and p01 both have 42 favourites
        assertEquals("p03,p01,p05,p02|true", page("favorites", "", false));
        assertEquals("p04|false", page("favorites", "", true));
    }

    @Test
    public void categoryKeysSelectTheirPodcasts() throws Exception {
        assertEquals("p03|false", page("create_date", "society_culture", false));
        assertEquals("p04|false", page("create_date", "science_technology", false));
        assertEquals("p01,p03|false", page("create_date", "education", false));
        assertEquals("|false", page("create_date", "health_fitness", false));
    }
}
