/*
 * Checks that the about page, hosted through StandIn under the Japanese locale, fills its team and
 * release-note sections from the server that the class starts once. The test waits until both
 * sections are visible and then reads the views directly.
 */
package io.github.renmezo.easynews.about;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AboutAppFragmentTest {
    /**
     * The server is shared by every test in the class, so it is started once before any of them
     * and stopped after all of them.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    @Test
    @Config(qualifiers = "ja")
    public void showsTheTeamAndTheReleaseNotesFromTheServer() throws Exception {
        AboutAppFragment page = AboutAppFragment.newInstance();
        // StandIn.host attaches the page before getView is read on the next line, and the page's
        // loading starts from there.
        StandIn.host(page);
        View view = page.getView();
        // Loading is asynchronous, so the checks below first wait until both sections are visible;
        // asserting straight away would race the server's answer.
        StandIn.await(() -> view.findViewById(R.id.team_info).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.update_info).getVisibility() == View.VISIBLE);

        // Once the data has arrived, the progress bar must be gone.
        assertEquals(View.GONE, view.findViewById(R.id.load_progressBar).getVisibility());
        assertEquals("EasyNews Team", ((TextView) view.findViewById(R.id.team_name)).getText().toString());
        assertEquals("日本語のニュースとレッスンを、ことば一つずつ読みやすくしています。",
                ((TextView) view.findViewById(R.id.team_intro)).getText().toString());
        assertEquals(3, ((RecyclerView) view.findViewById(R.id.team_members)).getAdapter().getItemCount());
        assertEquals("13.3.0", ((TextView) view.findViewById(R.id.version_num)).getText().toString());
        ChipGroup notes = view.findViewById(R.id.updates_log);
        assertEquals(3, notes.getChildCount());
        // Index 1 is the second of the three chips, so the order of the notes is checked as well
        // as their count.
        assertEquals("動画・音声・読み物のレッスン。", ((Chip) notes.getChildAt(1)).getText().toString());
    }
}
