/*
 * Robolectric tests of the wordbook screen: WordbookFragment, hosted in MainActivity, reads and
 * changes the word list of user u1001 on the EasyNewsServer that StandIn.start returns once for
 * the whole class. Each test seeds words straight into that user's server-side list, drives the
 * list, the add dialog and the detail sheet, then checks both the rows on screen and the server's
 * list. logIn runs before every test and clearWords after it, because the server and its users
 * outlive single tests. Replies arrive asynchronously, so the tests wait on conditions through
 * StandIn.await rather than asserting at once.
 */
package io.github.renmezo.easynews.ui.wordbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.server.Store;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class WordbookTest {
    // Shared by every test in the class; the tests read and change its db directly instead of
    // going through requests.
    private static EasyNewsServer server;
    // The server's own record for u1001, so words added to or removed from hana.words are what the
    // fragment's next request sees, and the tests' asserts on it see what the app saved.
    private Store.User hana;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Before
    public void logIn() throws Exception {
        // Looked up again before each test; the login is also repeated, so every test starts
        // signed in as this user.
        hana = server.db.users.get("u1001");
        Net.login("hana@example.com", "sakura123");
    }

    @After
    public void clearWords() {
        // The server lives across tests, so without this the words seeded or added by one test
        // would show up in the next one's list.
        hana.words.clear();
    }

    /** n words on the server, word n newest. */
    private void seed(int n) {
        // Words are appended oldest first: seed(2) leaves index 0 as w1 (timestamp 1001) and index
        // 1 as w2 (timestamp 1002), so the list shows 単語2 on top while the server holds it at
        // index 1.
        for (int i = 1; i <= n; i++) {
            JsonObject w = new JsonObject();
            w.addProperty("word_id", "w" + i);
            w.addProperty("word", "単語" + i);
            w.addProperty("note", "");
            w.addProperty("timestamp", 1000L + i);
            hana.words.add(w);
        }
    }

    private static RecyclerView list(MainActivity main) {
        // Looked up on each call, so it finds the current RecyclerView even after the activity has
        // been recreated.
        return main.findViewById(R.id.recyclerview);
    }

    /** The row at pos once the list has laid it out: a reply that changes the list leaves no row there until then. */
    private static View row(MainActivity main, int pos) throws InterruptedException {
        StandIn.await("row " + pos, () -> list(main).findViewHolderForAdapterPosition(pos) != null);
        return list(main).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String word(MainActivity main, int pos) throws InterruptedException {
        return ((TextView) row(main, pos).findViewById(R.id.word)).getText().toString();
    }

    private static Dialog sheet(MainActivity main, String tag) {
        // A fragment with this tag must be attached, or the cast result is null and getDialog
        // throws; callers idle first so the fragment transaction that shows the sheet has run.
        return ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void listsPageByPageAndAddsAWord() throws Exception {
        seed(6);
        MainActivity main = StandIn.host(new WordbookFragment());
        // the second page follows the first as the list shows its end
        StandIn.await(() -> list(main).getAdapter().getItemCount() == 6);
        // Newest first: 単語6 (timestamp 1006) is on top and 単語1 (1001) is last, across both pages.
        assertEquals("単語6", word(main, 0));
        assertEquals("単語1", word(main, 5));

        // The floating button opens the add-word dialog under the tag new_word_dialog; the short
        // idle lets it be shown before sheet looks it up.
        main.findViewById(R.id.floating_action_btn).performClick();
        StandIn.idle(100);
        Dialog dialog = sheet(main, "new_word_dialog");
        // Submitting with an empty input only sets an error on the field and adds nothing; the
        // word is typed afterwards.
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals(main.getString(R.string.word_can_not_be_empty),
                ((EditText) dialog.findViewById(R.id.input_word)).getError().toString());
        ((EditText) dialog.findViewById(R.id.input_word)).setText("勉強");
        dialog.findViewById(R.id.btn_submit).performClick();
        // The new word goes to the top of the list and into the server's list, making 7 of each.
        StandIn.await(() -> list(main).getAdapter().getItemCount() == 7);
        assertEquals("勉強", word(main, 0));
        assertEquals(7, hana.words.size());
    }

    @Test
    public void editsTheNoteAndDeletesAWord() throws Exception {
        seed(2);
        MainActivity main = StandIn.host(new WordbookFragment());
        StandIn.await(() -> list(main).getAdapter().getItemCount() == 2);

        // The top row is 単語2, which sits at index 1 on the server, which is why the note is
        // checked on hana.words.get(1).
        row(main, 0).performClick();
        StandIn.idle(100);
        Dialog detail = sheet(main, WordDetailDialog.TAG);
        ((EditText) detail.findViewById(R.id.input_note)).setText("たんご");
        detail.findViewById(R.id.save_btn).performClick();
        StandIn.await(() -> "たんご".equals(hana.words.get(1).get("note").getAsString()));
        // The note view is awaited until visible, so the check below reads the row as redrawn
        // after the save's reply rather than the old one.
        StandIn.await(() -> list(main).findViewHolderForAdapterPosition(0) != null
                && list(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.note).getVisibility() == View.VISIBLE);
        assertEquals("たんご", ((TextView) row(main, 0).findViewById(R.id.note)).getText().toString());

        // Deleting from the same sheet leaves only 単語1, both in the list and on the server.
        detail.findViewById(R.id.delete_btn).performClick();
        StandIn.await(() -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("単語1", word(main, 0));
        assertEquals(1, hana.words.size());
    }

    @Test
    public void aNoteSavedFromADetailSheetThatWasRecreatedIsStored() throws Exception {
        seed(1);
        // Built through a controller rather than StandIn.host so the activity can be recreated
        // while the detail sheet is open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.show(controller.get(), new WordbookFragment());
        StandIn.await(() -> list(controller.get()).getAdapter().getItemCount() == 1);
        row(controller.get(), 0).performClick();
        StandIn.idle(100);

        // Recreation rebuilds the fragments, so the detail sheet found below is a restored one
        // under the same tag, not the one opened by the click.
        MainActivity main = controller.recreate().get();
        StandIn.idle(100);
        Dialog detail = sheet(main, WordDetailDialog.TAG);
        ((EditText) detail.findViewById(R.id.input_note)).setText("たんご");
        detail.findViewById(R.id.save_btn).performClick();
        StandIn.await(() -> "たんご".equals(hana.words.get(0).get("note").getAsString()));
        // Waits until the restored sheet's save button is visible again after the save has reached
        // the server.
        StandIn.await(() -> detail.findViewById(R.id.save_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void readsAWordAloudThroughTheAudioService() throws Exception {
        seed(1);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the last one can be checked after
        // the click.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SessionRouting.startService();
        MainActivity main = StandIn.host(new WordbookFragment());
        String path = new File(main.getFilesDir(), "speech-to-text.mp3").getAbsolutePath();
        // Registers media info (500 ms long, 10 ms to prepare) for the speech file's path, so a
        // player given that path can prepare and start under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 10));
        StandIn.await(() -> list(main).getAdapter().getItemCount() == 1);
        StandIn.idle(200);

        // The click must write the speech to speech-to-text.mp3 in the files dir and play it
        // through the audio service: the asserts check the newest player started on that path, the
        // playlist type and that the file is not empty.
        row(main, 0).findViewById(R.id.read_word_btn).performClick();
        StandIn.await(() -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(6, PlaybackManager.getPlaylistType());
        assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
        assertTrue(new File(path).length() > 0);
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.read_word_btn).getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h100dp")
    public void theNextPageReadsOnFromTheLastWordAndAnEmptyOneKeepsTheList() throws Exception {
        seed(5);
        MainActivity main = StandIn.host(new WordbookFragment());
        StandIn.await(() -> list(main).getAdapter().getItemCount() == 4);
        StandIn.idle(300);
        assertEquals(4, list(main).getAdapter().getItemCount());

        // the oldest word goes (from another device) before the list is scrolled to its end
        hana.words.remove(0);
        // Scrolling to the end asks for the next page after the last shown word; with w1 gone it
        // comes back empty, and the list must stay shown with its 4 words while the empty view
        // stays hidden.
        list(main).scrollBy(0, 2000);
        StandIn.idle(500);
        assertEquals(View.VISIBLE, list(main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.list_is_empty).getVisibility());
        assertEquals(4, list(main).getAdapter().getItemCount());
    }
}
