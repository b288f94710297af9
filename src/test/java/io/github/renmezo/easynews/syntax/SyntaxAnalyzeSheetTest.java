/*
 * Exercises the text-analysis sheet end to end. The two-line text is analysed and rendered as HTML
 * in a WebView. A tap on a word's link shows its dictionary part, which can add the word to the
 * wordbook and read it, and the whole text can be read as well. Robolectric's WebView renders
 * nothing, so the test reads the last loaded HTML from the shadow and simulates link taps through
 * the installed WebViewClient. tap() and spoken() have package access for the word-detail dialog
 * test.
 */
package io.github.renmezo.easynews.syntax;

import static io.github.renmezo.easynews.StandIn.await;
import static io.github.renmezo.easynews.tools.Screens.click;
import static io.github.renmezo.easynews.tools.Screens.shown;
import static io.github.renmezo.easynews.tools.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.channel.Net;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Transport.class})
public class SyntaxAnalyzeSheetTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    /** A tap on the word's link in the analysed text. */
    static void tap(WebView web, String page, String word) {
        // Finds a link whose query is digits followed by a ruby element starting with the word;
        // for ...?12"><ruby>勉強< group 1 is 12. The word goes into the regex unescaped and the
        // first match wins.
        Matcher m = Pattern.compile("\\?(\\d+)\"><ruby>" + word + "<").matcher(page);
        assertTrue("link of " + word, m.find());
        Uri url = Uri.parse("https://meta.data/?" + m.group(1));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // Idles, so whatever the client posted on the main thread runs before the caller checks
        // the sheet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Reads the audio file as UTF-8; a missing or unreadable file yields an empty string, so await
    // conditions keep polling instead of throwing.
    static String spoken(File audio) {
        try {
            return new String(Files.readAllBytes(audio.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void analysesTheTextLooksAWordUpAddsItAndReadsWordsAndTheSentence() throws Exception {
        Net.login("hana@example.com", "sakura123");
        SessionRouting.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File audio = new File(activity.getFilesDir(), "speech-to-text-translation-audio.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The newline splits the text into two lines, which the page is expected to keep as <br>.
        SyntaxAnalyzeSheet sheet = SyntaxAnalyzeSheet.newInstance("日本語を勉強します\n毎日読みます");
        sheet.show(activity.getSupportFragmentManager(), SyntaxAnalyzeSheet.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        View root = sheet.getView();
        WebView web = root.findViewById(R.id.result);
        // The results container becoming visible marks the end of the analysis.
        await("analysis", () -> shown(root, R.id.results_container));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<br>") && !page.contains("eler"));
        // The shadow WebView does not call the client back itself, so onPageFinished is sent by
        // hand; the result view is expected to appear after it.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertTrue(shown(root, R.id.result));

        // The tap fills the detail part of the same sheet, whose kanji view then shows the word.
        tap(web, page, "勉強");
        assertEquals("勉強", text(root, R.id.kanji));
        RecyclerView entries = root.findViewById(R.id.recyclerview);
        await("dictionary", () -> entries.getAdapter().getItemCount() == 1);
        click(root, R.id.add_2_wordbook_btn);
        Store.User hana = StandIn.server.db.users.get("u1001");
        await("wordbook", () -> Store.find(hana.words, "word", "勉強") != null);

        // The read-word button is expected to hide during the request and return when it ends;
        // together with the file, that marks completion.
        click(root, R.id.read_word_btn);
        await("word read", () -> audio.exists() && shown(root, R.id.read_word_btn));
        assertTrue(spoken(audio).contains("勉強"));
        // The second word reuses the same file, so the wait is on its content naming the new word,
        // not on the file existing.
        tap(web, page, "毎日");
        click(root, R.id.read_word_btn);
        await("next word read", () -> spoken(audio).contains("毎日"));

        click(root, R.id.read_sentence_btn);
        // The sentence request sends the full text, newline included, and the file must contain
        // it.
        await("sentence read", () -> spoken(audio).contains("日本語を勉強します\n毎日読みます"));
    }
}
