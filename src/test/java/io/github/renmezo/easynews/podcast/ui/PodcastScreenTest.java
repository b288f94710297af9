/*
 * Tests drive PodcastFragment inside MainActivity against the server started for the class:
 * catalogue paging, sorting and category filter, search suggestions, and favouriting with episode
 * play and download. openRadio shows the fragment and lays it out, and page() then finds its child
 * pages by type. laidOut, holder and row turn list positions into bound views: holder retries
 * until a row exists, and row skips the banner rows. PlaybackManager is reached through static
 * calls, so setUp clears its playlist before each test.
 */
package io.github.renmezo.easynews.podcast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.adapter.PodcastListAdapter2;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.search.SearchDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The radio screen in MainActivity's content: catalogue, categories, favourites, episodes, player sheet, download. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class PodcastScreenTest {
    private static EasyNewsServer server;
    private MainActivity activity;
    private PodcastFragment radio;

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
        // The playlist lives in static state, so it is cleared so that a playlist from one test
        // cannot carry into the next.
        PlaybackManager.clearPlaylist();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void openRadio(int page) {
        // Shown and then laid out at 1080 x 1920 before the main looper is idled, so child pages
        // and posted work have run before page() looks them up.
        radio = StandIn.show(activity, PodcastFragment.newInstance(page));
        View root = radio.getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        // Only the fragment's child pages are searched; if no page of the type exists, the
        // AssertionError fails the test.
        for (Fragment f : radio.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The list laid out after the replies that came in, so that its rows stand for the items as they are now. */
    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // No item animator, so adapter changes reach the rows at once and rows match items.
        list.setItemAnimator(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The 20000 px height lets every row of these short lists get a holder. Laying out the
        // catalogue at this height is also what lets it ask for its next page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private static List<String> ids(PodcastListAdapter2 adapter) {
        List<String> ids = new ArrayList<>();
        for (Podcast p : adapter.getItems()) ids.add(p.getId());
        return ids;
    }

    /** Row of the i-th podcast: pages of 4, each after a banner row. */
    private static View row(View root, int i) throws InterruptedException {
        // Podcast i sits at i + 1 + i / 4, because a banner row comes before each page of four: i
        // = 0 is at 1, i = 3 at 4, and i = 4 at 6, after the banner at 5.
        return holder(root, R.id.recyclerview, i + 1 + i / 4).itemView;
    }

    /** The holder at a position once the list has laid it out. */
    private static RecyclerView.ViewHolder holder(View root, int listId, int position) throws InterruptedException {
        java.util.concurrent.atomic.AtomicReference<RecyclerView.ViewHolder> holder = new java.util.concurrent.atomic.AtomicReference<>();
        // Each attempt lays the list out again, so a row bound only after a later reply is still
        // found.
        StandIn.await(() -> {
            holder.set(laidOut(root, listId).findViewHolderForAdapterPosition(position));
            return holder.get() != null;
        });
        return holder.get();
    }

    @Test
    public void catalogueIsPagedSortedAndFilteredByCategory() throws Exception {
        openRadio(0);
        PodcastListFragment catalogue = page(PodcastListFragment.class);
        PodcastListAdapter2 adapter = catalogue.adapter;
        // The first page holds four podcasts in creation-date order; laying the list out next
        // brings in p05.
        StandIn.await(() -> adapter.getItems().size() == 4);
        assertEquals(List.of("p01", "p02", "p03", "p04"), ids(adapter));
        laidOut(catalogue.getView(), R.id.recyclerview);
        StandIn.await(() -> adapter.getItems().size() == 5);
        assertEquals("p05", adapter.getItems().get(4).getId());

        catalogue.getView().findViewById(R.id.sort_favorites).performClick();
        // Sorting by favourites reloads from the first page; p03 and p01 come first, and p04
        // follows only after the next layout asks for more.
        StandIn.await(() -> ids(adapter).equals(List.of("p03", "p01", "p05", "p02")));
        laidOut(catalogue.getView(), R.id.recyclerview);
        StandIn.await(() -> ids(adapter).equals(List.of("p03", "p01", "p05", "p02", "p04")));

        catalogue.getView().findViewById(R.id.category).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PodcastCategoriesSheet sheet = (PodcastCategoriesSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(PodcastCategoriesSheet.TAG);
        RecyclerView categories = laidOut(sheet.getView(), R.id.recyclerview);
        // Fourteen category rows; position 12 filters the catalogue to p03 alone, and its label
        // replaces the category button's text.
        assertEquals(14, categories.getAdapter().getItemCount());
        holder(sheet.getView(), R.id.recyclerview, 12).itemView.performClick(); // society_culture
        StandIn.await(() -> ids(adapter).equals(List.of("p03")));
        assertEquals(activity.getString(R.string.society_culture),
                ((TextView) catalogue.getView().findViewById(R.id.category)).getText().toString());
    }

    @Test
    public void searchWithSuggestionsShowsTheChosenPodcasts() throws Exception {
        openRadio(0);
        PodcastListFragment catalogue = page(PodcastListFragment.class);
        StandIn.await(() -> catalogue.adapter.getItems().size() == 4);
        catalogue.getView().findViewById(R.id.search_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchDialog search = (SearchDialog) activity.getSupportFragmentManager().findFragmentByTag(SearchDialog.TAG);
        ((EditText) search.getView().findViewById(R.id.edit_query)).setText("kagaku");
        RecyclerView suggestions = search.getView().findViewById(R.id.recyclerview);
        StandIn.await(() -> suggestions.getAdapter().getItemCount() == 1);
        holder(search.getView(), R.id.recyclerview, 0).itemView.performClick();
        StandIn.await(() -> ids(catalogue.adapter).equals(List.of("p04")));
        assertEquals(View.VISIBLE, catalogue.getView().findViewById(R.id.search_text_bar).getVisibility());
        assertEquals("hoshi to kagaku", ((TextView) catalogue.getView().findViewById(R.id.search_text)).getText().toString());

        // Clearing the search brings back the four-item first page and hides the search text bar.
        catalogue.getView().findViewById(R.id.clear).performClick();
        StandIn.await(() -> catalogue.adapter.getItems().size() == 4);
        assertEquals(View.GONE, catalogue.getView().findViewById(R.id.search_text_bar).getVisibility());
    }

    @Test
    public void favouriteAPodcastListItsEpisodesPlayOneAndDownloadAnother() throws Exception {
        // Both episode URLs get 60000 ms of media info, so either one can be prepared by the
        // shadow player.
        String[] episodes = {server.baseUrl() + "/media/p01-1.mp3", server.baseUrl() + "/media/p01-2.mp3"};
        for (String url : episodes) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getApplicationContext(), Uri.parse(url)),
                    new ShadowMediaPlayer.MediaInfo(60000, 10));
        }
        SessionRouting.startService();
        // Logged in before the page opens; the favourite then shows up in the server's record for
        // user u1001.
        Net.login(activity, "hana@example.com", "sakura123");
        openRadio(0);
        PodcastListFragment catalogue = page(PodcastListFragment.class);
        StandIn.await(() -> catalogue.adapter.getItems().size() == 4);

        // Machi no News (p02) into the favourites
        row(catalogue.getView(), 1).findViewById(R.id.add).performClick();
        String machi = server.baseUrl() + "/rss/machi.xml";
        StandIn.await(() -> server.db.users.get("u1001").podcasts.contains(machi));
        FavoritesFragment favorites = page(FavoritesFragment.class);
        RecyclerView grid = favorites.getView().findViewById(R.id.recyclerview);
        StandIn.await(() -> grid.getAdapter().getItemCount() == 2);

        // Yasashii Nihongo Radio (p01): its introduction, then its episodes
        row(catalogue.getView(), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PodcastIntroFragment intro = (PodcastIntroFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("io.github.renmezo.easynews.ui.fragment.podcast.PodcastIntroBottomSheetFragment");
        intro.getView().findViewById(R.id.play_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing play_list on the introduction moves the pager to page 1, the episode player,
        // which lists p01's two episodes.
        assertEquals(1, radio.viewPager.getCurrentItem());
        PodcastPlayerFragment player = page(PodcastPlayerFragment.class);
        StandIn.await(() -> {
            RecyclerView list = player.getView().findViewById(R.id.radio_recyclerview);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
        assertEquals("Yasashii Nihongo Radio", ((TextView) player.getView().findViewById(R.id.title)).getText().toString());

        StandIn.idle(300);
        holder(player.getView(), R.id.radio_recyclerview, 0).itemView.performClick();
        StandIn.idle(500);
        // Playing an episode from this list sets playlist type 2 and opens the player sheet.
        assertEquals(2, PlaybackManager.getPlaylistType());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PodcastPlayerControllerBottomSheetFragment"));

        // The second episode's more button opens the actions sheet, whose download entry adds a
        // provider row.
        holder(player.getView(), R.id.radio_recyclerview, 1).itemView.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PodcastActionsSheet actions = (PodcastActionsSheet) activity.getSupportFragmentManager().findFragmentByTag("PodcastActionsSheet");
        actions.getView().findViewById(R.id.download_radio).performClick();
        StandIn.await(() -> {
            // The wait ends once exactly one stored audio has an audio_id starting with "p01".
            try (Cursor c = activity.getContentResolver().query(AudioTable.CONTENT_URI, null, "audio_id LIKE ?",
                    new String[]{"p01%"}, null)) {
                return c != null && c.getCount() == 1;
            }
        });
    }
}
