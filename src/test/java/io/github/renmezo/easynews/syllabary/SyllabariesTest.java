/*
 * Checks the syllabary screen inside the main activity: after the activity is recreated the pager
 * still offers the hiragana and katakana pages with their grids, and tapping a kana cell plays
 * that kana's sound through the media player. SessionRouting routes the media session, and the
 * sound URL is registered with ShadowMediaPlayer before anything tries to play it. The two helpers
 * find a grid inside a pager page and read the two texts of one cell.
 */
package io.github.renmezo.easynews.syllabary;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class SyllabariesTest {

    // Searches the child fragments of the fragment at R.id.content for the first instance of page
    // and returns its view with the given id; the test fails with an AssertionError when no such
    // page is attached.
    private static RecyclerView grid(MainActivity main, Class<? extends SyllabaryFragment> page, int id) {
        Fragment pager = main.getSupportFragmentManager().findFragmentById(R.id.content);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) return f.getView().findViewById(id);
        }
        throw new AssertionError("no page " + page);
    }

    // Joins the character and romanization texts with one space, so an empty cell reads as a
    // single space; the cell must already be laid out, or findViewHolderForAdapterPosition returns
    // null.
    private static String cell(RecyclerView grid, int pos) {
        return ((TextView) grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.character)).getText()
                + " " + ((TextView) grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.romanization)).getText();
    }

    @Test
    public void showsBothKanaGridsAfterRecreationAndATapPlaysTheKanaSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri sound = Uri.parse("https://www.nhk.or.jp/lesson/mp3/syllabary/ka.mp3");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player's shadow as it is created, so the newest one can be checked after
        // the tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // ShadowMediaPlayer needs media info for a data source before it accepts it; here an 800
        // ms duration with a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(800, 10));
        // Runs before the activity is built, so its browser connection binds to this fresh
        // service.
        SessionRouting.startService();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.show(controller.get(), SyllabariesFragment.newInstance(true));
        StandIn.idle(300);
        // Recreation checks that the pager pages are restored, not only shown on first creation.
        controller.recreate();
        StandIn.idle(300);
        MainActivity main = controller.get();

        ViewPager pager = main.findViewById(R.id.vpager);
        assertEquals("Hiragana", pager.getAdapter().getPageTitle(0));
        assertEquals("Katakana", pager.getAdapter().getPageTitle(1));
        RecyclerView hiragana = grid(main, HiraganaFragment.class, R.id.list_5_col);
        // Five-column grid holds 80 cells and the three-column grid 33; cell 5 is か and cell 50 of
        // the katakana grid is ン.
        assertEquals(80, hiragana.getAdapter().getItemCount());
        assertEquals(33, grid(main, HiraganaFragment.class, R.id.list_3_col).getAdapter().getItemCount());
        assertEquals("か ka", cell(hiragana, 5));
        assertEquals("ン n", cell(grid(main, KatakanaFragment.class, R.id.list_5_col), 50));
        // the empty cells after ん stay empty
        assertEquals(" ", cell(hiragana, 51));

        // The click needs the cell's view holder, so the grid must have been laid out by the idle
        // above.
        hiragana.findViewHolderForAdapterPosition(5).itemView.performClick();
        StandIn.idle(300);
        // The tap is expected to set playlist type 5 and leave the newest player started on the
        // kana URL.
        assertEquals(5, PlaybackManager.getPlaylistType());
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(app, sound), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
