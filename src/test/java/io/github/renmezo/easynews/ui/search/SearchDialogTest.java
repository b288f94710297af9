/*
 * Robolectric test of SearchDialog against the server from StandIn. Typing text that no title
 * holds shows the no-match message, and typing part of a title lists the matching podcasts.
 * Clicking a row passes the query and its links to the callback, and a new dialog then lists the
 * picked query as history. rows reads the sheet's adapter directly; row lays out the RecyclerView
 * first because children exist only after layout.
 */
package io.github.renmezo.easynews.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.server.EasyNewsServer;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchDialogTest {
    private static EasyNewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() {
        StandIn.stop();
    }

    private static RecyclerView.Adapter<?> rows(Dialog sheet) {
        // The adapter count includes rows that are not laid out, so it can be checked without a
        // layout pass.
        return ((RecyclerView) sheet.findViewById(R.id.recyclerview)).getAdapter();
    }

    private static View row(Dialog sheet, int pos) {
        RecyclerView list = sheet.findViewById(R.id.recyclerview);
        // A fixed 480×800 layout binds the first rows so getChildAt can reach them. pos counts
        // laid-out children, which equals the adapter position only while the list is at its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(pos);
    }

    @Test
    public void suggestsPodcastsAsYouTypeAndKeepsThePickedQuery() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> picked = new ArrayList<>();
        SearchDialog.newInstance((query, links) -> {
            picked.add(query);
            picked.addAll(links);
        }).show(main.getSupportFragmentManager(), SearchDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ((SearchDialog) main.getSupportFragmentManager().findFragmentByTag(SearchDialog.TAG)).getDialog();
        // Before any text is typed, and with nothing picked yet, the sheet lists no rows.
        assertEquals(0, rows(sheet).getItemCount());

        // a text no title holds: the sheet says so
        ((EditText) sheet.findViewById(R.id.edit_query)).setText("zzz");
        // The message is shown asynchronously, so the test waits for it to become visible before
        // reading its text.
        StandIn.await(() -> sheet.findViewById(R.id.no_match_doc).getVisibility() == View.VISIBLE);
        assertEquals("No podcast matches zzz", ((TextView) sheet.findViewById(R.id.no_match_doc)).getText().toString());

        // a part of a title: the listed podcast is suggested, the unlisted one is not
        ((EditText) sheet.findViewById(R.id.edit_query)).setText("MACHI");
        // Waits for suggestions, then requires exactly one. The lowercase title is found from
        // MACHI, so matching here ignores case.
        StandIn.await(() -> rows(sheet).getItemCount() > 0);
        assertEquals(1, rows(sheet).getItemCount());
        assertEquals(View.GONE, sheet.findViewById(R.id.no_match_doc).getVisibility());
        row(sheet, 0).performClick();
        // The callback gets the title as the query, then the feed link under the server's base
        // URL, in that order.
        assertEquals(List.of("machi no news", server.baseUrl() + "/rss/machi.xml"), picked);

        // the picked query is offered as history next time
        shadowOf(Looper.getMainLooper()).idle();
        SearchDialog.newInstance((query, links) -> {
        }).show(main.getSupportFragmentManager(), SearchDialog.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ((SearchDialog) main.getSupportFragmentManager().findFragmentByTag(SearchDialog.TAG)).getDialog();
        // With nothing typed, row 0 of the new sheet must hold the picked title.
        assertEquals("machi no news", ((TextView) row(again, 0).findViewById(R.id.text)).getText().toString());
    }
}
