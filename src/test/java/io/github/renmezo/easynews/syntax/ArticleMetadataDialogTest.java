/*
 * Drives the word-detail dialog end to end. A sentence is analysed through MecabService and the
 * token for 食べ is handed to the dialog. The dialog must show the surface form, a part-of-speech
 * chip, a base-form chip and one dictionary entry. Its buttons then add the word to the user's
 * wordbook on the local server and read it aloud into an audio file. StandIn.start() and stop()
 * bracket the class, and each step waits with await because lookup, server call and speech request
 * all finish asynchronously.
 */
package io.github.renmezo.easynews.syntax;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.shown;
import static io.github.renmezo.easynews.tools.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.channel.Net;
import io.github.renmezo.easynews.dictionary.HtmlCleaner;
import io.github.renmezo.easynews.dictionary.MecabService;
import io.github.renmezo.easynews.server.Store;
import io.github.renmezo.easynews.services.SessionRouting;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class ArticleMetadataDialogTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void showsTheWordsAnalysisAndDictionaryAddsItAndReadsIt() throws Exception {
        // Logs in first, so the wordbook request runs as a known user whose server record is
        // checked later.
        Net.login("hana@example.com", "sakura123");
        // Runs before the activity is built, so playback reaches a freshly created service.
        SessionRouting.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File audio = new File(activity.getFilesDir(), "speech-to-text-translation-audio.mp3");
        // The speech reply is written to this file; the player needs media info for its path, here
        // a 60000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<Map<String, HtmlCleaner>> analysed = new ArrayList<>();
        // The callback only stores the token map, and onError does nothing, so a failed analysis
        // leaves the list empty and the await below never succeeds.
        MecabService.lookup(activity, "食べました", new MecabService.MecabCallback() {
            @Override public void onError() { }
            @Override public void onSuccess(String html, Map<String, HtmlCleaner> tokens) { analysed.add(tokens); }
        });
        await("analysis", () -> !analysed.isEmpty());
        // Picks the token whose surface is exactly 食べ; get() throws if the analysis split the verb
        // differently.
        HtmlCleaner word = analysed.get(0).values().stream().filter(t -> t.getSurface().equals("食べ")).findFirst().get();

        ArticleMetadataDialog dialog = ArticleMetadataDialog.newInstance(word);
        dialog.show(activity.getSupportFragmentManager(), ArticleMetadataDialog.TAG);
        // Idling the main looper runs the fragment transaction, so the dialog's view exists.
        shadowOf(Looper.getMainLooper()).idle();
        View root = dialog.getView();
        assertEquals("食べ", text(root, R.id.kanji));
        ChipGroup chips = root.findViewById(R.id.analysis);
        assertEquals("Part of speech: 動詞", ((Chip) chips.getChildAt(0)).getText().toString());
        // The base-form chip is taken third from the end, so this depends on how many chips follow
        // it.
        assertTrue(((Chip) chips.getChildAt(chips.getChildCount() - 3)).getText().toString().equals("Base form: 食べる"));
        RecyclerView entries = root.findViewById(R.id.recyclerview);
        // Exactly one dictionary entry is expected once the lookup returns.
        await("dictionary", () -> entries.getAdapter().getItemCount() == 1);

        click(root, R.id.add_2_wordbook_btn);
        Store.User hana = StandIn.server.db.users.get("u1001");
        // Polls the server-side user record until the word turns up in its word list.
        await("wordbook", () -> Store.find(hana.words, "word", "食べ") != null);
        click(root, R.id.read_btn);
        // Done once the file exists and the read button shows again.
        await("read", () -> audio.exists() && shown(root, R.id.read_btn));
        // spoken() reads the file back as UTF-8 text, and the requested word must appear in it.
        assertTrue(SyntaxAnalyzeSheetTest.spoken(audio).contains("食べ"));
    }
}
