/*
 * Parameterized Robolectric test that runs once for each of 22 drawer rows; each row gives an
 * index, the expected page and the expected title or intent data. Each run clears MainActivity's
 * static navigation history and launches the app as the launcher would through DrawerTest.launch.
 * It waits until entry 18 is visible and then picks the entry. A fragment entry must show its page
 * class under its title string and leave its menu item checked. An action entry must start an
 * activity with the matching action and data string; for ACTION_CHOOSER the data is read from the
 * wrapped EXTRA_INTENT.
 */
package io.github.renmezo.easynews.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.about.AboutAppFragment;
import io.github.renmezo.easynews.account.LoginFragment;
import io.github.renmezo.easynews.channel.ui.ChannelsFragment;
import io.github.renmezo.easynews.contribution.MakeElerBetterFragment;
import io.github.renmezo.easynews.donation.SupportMeFragment;
import io.github.renmezo.easynews.e.b.speechtotext.SpeechToTextFragment;
import io.github.renmezo.easynews.feedsheet.DownloadsFragment;
import io.github.renmezo.easynews.furigana.FuriganaGeneratorFragment;
import io.github.renmezo.easynews.image2text.Image2TextFragment;
import io.github.renmezo.easynews.lessonsheet.LessonsFragment;
import io.github.renmezo.easynews.notes.NotebookFragment;
import io.github.renmezo.easynews.notifications.NotificationListFragment;
import io.github.renmezo.easynews.player.PlaylistFragment;
import io.github.renmezo.easynews.podcast.ui.PodcastFragment;
import io.github.renmezo.easynews.syllabary.SyllabariesFragment;
import io.github.renmezo.easynews.texttospeech.TextToSpeechFragment;
import io.github.renmezo.easynews.translation.TranslationFragment;
import io.github.renmezo.easynews.ui.settings.SettingsFragment;
import io.github.renmezo.easynews.ui.wordbook.WordbookFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * Each drawer entry, from the launcher: open the drawer, pick the entry, its page is shown under its title
 * (entries 18 to 20 are actions: they send their intents, 18 only offered when the server has a newer version).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DrawerEntriesTest {
    /**
     * The name pattern labels each run by index and page, so a failing entry can be told apart in
     * the report. Each index must match the item's position in navigationView's menu, because
     * entries are picked by position. If the menu is reordered, these rows must be reordered too.
     */
    @Parameters(name = "{0}: {1}")
    public static List<Object[]> entries() {
        return Arrays.asList(new Object[][]{
                {0, ChannelsFragment.class, R.string.channels},
                {1, PodcastFragment.class, R.string.radio},
                {2, LessonsFragment.class, R.string.lessons},
                {3, NotificationListFragment.class, R.string.notification},
                {4, MakeElerBetterFragment.class, R.string.make_eler_better},
                {5, DownloadsFragment.class, R.string.downloads},
                {6, PlaylistFragment.class, R.string.playlist},
                {7, WordbookFragment.class, R.string.wordbook},
                {8, NotebookFragment.class, R.string.notebook},
                {9, TranslationFragment.class, R.string.translation},
                {10, FuriganaGeneratorFragment.class, R.string.furigana_generator},
                {11, TextToSpeechFragment.class, R.string.text_to_speech},
                {12, SpeechToTextFragment.class, R.string.speech_to_text},
                {13, Image2TextFragment.class, R.string.image_2_text},
                {14, SyllabariesFragment.class, R.string.syllabaries},
                {15, SettingsFragment.class, R.string.settings},
                {16, LoginFragment.class, R.string.account},
                {17, AboutAppFragment.class, R.string.about_app},
                {18, Intent.ACTION_VIEW, "https://www.vendor.example/"},
                {19, Intent.ACTION_CHOOSER, "mailto:support%40mail.example"},
                {20, Intent.ACTION_VIEW, "market://details?id=io.github.renmezo.easynews"},
                {21, SupportMeFragment.class, R.string.coins_and_prime},
        });
    }

    private final int index;
    /**
     * Either a fragment Class or an intent action String; opens() branches on which one it holds.
     */
    private final Object page;
    /**
     * A string resource id for page entries, or the expected intent data string for action
     * entries.
     */
    private final Object title;

    public DrawerEntriesTest(int index, Object page, Object title) {
        this.index = index;
        this.page = page;
        this.title = title;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // a newer version than this app's: the drawer offers it
        StandIn.start().db.update.addProperty("version", "13.4.0");
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    public void opens() throws Exception {
        // navHistory is static, so it outlives each activity. Clearing it keeps back-history from
        // an earlier run out of this one.
        MainActivity.navHistory.clear();
        ActivityController<MainActivity> screen = DrawerTest.launch();
        // Waits for entry 18, the one offered only for a newer version, so every run picks from
        // the same menu state.
        StandIn.await(() -> screen.get().navigationView.getMenu().getItem(18).isVisible());
        DrawerTest.pick(screen, index);
        // the settings page stores its defaults on its first showing, which rebuilds the screen
        MainActivity main = screen.get();
        if (page instanceof Class) {
            // title is cast to Integer only on this branch, where the row holds a resource id.
            DrawerTest.assertPage(main, (Class<?>) page, (Integer) title);
            assertTrue(main.navigationView.getMenu().getItem(index).isChecked());
        } else {
            // getNextStartedActivity takes the next intent off Robolectric's queue of started
            // activities. It is null if the entry started nothing, and the next line then throws.
            Intent sent = shadowOf(main).getNextStartedActivity();
            assertEquals(page, sent.getAction());
            // A chooser wraps the real intent, so the data string is checked on the wrapped one.
            if (Intent.ACTION_CHOOSER.equals(page)) sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(title, sent.getDataString());
        }
    }
}
