/*
 * Runs the notebook end to end: NotebookFragment in MainActivity lists the notes, and its button
 * and row actions start NoteActivity with a mode extra. NoteActivity chooses an editor or a detail
 * page and saves through the notes content provider. rows queries NotesContract.NOTES_URI directly
 * and strips each note's HTML, so the checks compare plain saved text. storedNote inserts a note
 * through the same provider, and open starts NoteActivity on that note in a chosen mode.
 */
package io.github.renmezo.easynews.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.yangli.knife.KnifeText;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.StandIn;
import io.github.renmezo.easynews.core.model.Note;
import io.github.renmezo.easynews.data.contract.NotesContract;
import io.github.renmezo.easynews.ui.activity.NoteActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotebookTest {

    /**
     * Returns each stored note's content in cursor order, with the HTML turned into text and
     * trimmed. For example, a stored <p>first</p> reads as first.
     */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(NotesContract.NOTES_URI, null, null, null, null)) {
            while (c.moveToNext()) rows.add(Html.fromHtml(new Note(c).getContent()).toString().trim());
        }
        return rows;
    }

    private static Fragment page(NoteActivity activity) {
        // Which fragment is in the container shows whether the editor or the detail page is on
        // screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View firstRow(RecyclerView list) {
        // Measuring and laying out at 480 by 800 creates the row views. Before that, getChildAt(0)
        // has no row to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    /**
     * Clicking the first row should show the actions sheet tagged note_actions. Idling the looper
     * lets that transaction commit before the lookup.
     */
    private static NoteActionsSheet openActions(MainActivity main) {
        firstRow(main.findViewById(R.id.notes_recycler_view)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (NoteActionsSheet) main.getSupportFragmentManager().findFragmentByTag("note_actions");
    }

    @Test
    public void writesShowsAndDeletesNotesFromTheNotebook() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        StandIn.show(main, NotebookFragment.newInstance());
        StandIn.await(() -> main.findViewById(R.id.list_is_empty).getVisibility() == View.VISIBLE);

        // the button starts a new note; saving it twice keeps one note with the latest text
        main.findViewById(R.id.floating_action_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The button starts the writer in mode 3.
        assertEquals(3, intent.getIntExtra("mode", 0));
        NoteActivity writer = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        KnifeText knife = writer.findViewById(R.id.knife);
        knife.setText("Kanji to learn");
        writer.findViewById(R.id.save_confirm).performClick();
        // After the first save the writer is in mode 2, and a single row remains after the second
        // save, so that save updated the note.
        StandIn.await(() -> writer.getMode() == 2);
        knife.append(": 山 川");
        writer.findViewById(R.id.save_confirm).performClick();
        StandIn.await(() -> rows().get(0).equals("Kanji to learn: 山 川"));
        assertEquals(1, rows().size());

        // back in the notebook the note is listed; its actions open it
        controller.pause().resume();
        // After the pause and resume the list reaches one row. The count is polled because the
        // list updates later.
        StandIn.await(() -> ((RecyclerView) main.findViewById(R.id.notes_recycler_view)).getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, main.findViewById(R.id.list_is_empty).getVisibility());
        View row = firstRow(main.findViewById(R.id.notes_recycler_view));
        assertEquals("Kanji to learn: 山 川", ((TextView) row.findViewById(R.id.content)).getText().toString());
        openActions(main).getDialog().findViewById(R.id.view_detail).performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        // The view action opens the note in mode 1, which shows the detail page.
        assertEquals(1, show.getIntExtra("mode", 0));
        NoteActivity reader = Robolectric.buildActivity(NoteActivity.class, show).setup().get();
        assertTrue(page(reader) instanceof NoteDetailFragment);
        assertEquals("Kanji to learn: 山 川",
                ((KnifeText) reader.findViewById(R.id.note_content)).getText().toString().trim());

        // delete from the actions: the row goes and the notebook shows it is empty
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting removes the note from the provider, and the notebook shows its empty notice
        // again.
        openActions(main).getDialog().findViewById(R.id.delete).performClick();
        StandIn.await(() -> main.findViewById(R.id.list_is_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, rows().size());
    }

    private static Note storedNote(String html) {
        // The note gets the id returned by the insert, so the activity that opens it works on the
        // stored row.
        Note note = new Note(1000L, html);
        android.content.ContentValues values = new android.content.ContentValues();
        note.fillContentValues(values);
        note.setId(android.content.ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(NotesContract.NOTES_URI, values)));
        return note;
    }

    /**
     * Starts NoteActivity directly with the mode and with the note under note_item.
     */
    private static NoteActivity open(int mode, Note note) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class)
                .putExtra("mode", mode).putExtra("note_item", note);
        return Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
    }

    @Test
    public void theModeDecidesThePageAndWhereUpLeads() throws Exception {
        // mode 2 edits the note in place and up leaves the screen
        NoteActivity edit = open(2, storedNote("<p>first</p>"));
        assertTrue(page(edit) instanceof NoteEditorFragment);
        KnifeText knife = edit.findViewById(R.id.knife);
        assertEquals("first", knife.getText().toString().trim());
        knife.setText("second");
        edit.findViewById(R.id.save_confirm).performClick();
        StandIn.await(() -> rows().contains("second"));
        // Editing in place replaced the text, and the stored note count stays at one.
        assertEquals(1, rows().size());
        shadowOf(edit).clickMenuItem(android.R.id.home);
        // In mode 2 the up button finishes the activity.
        assertTrue(edit.isFinishing());

        // mode 1 shows the note; its editor's up goes back to the page with the saved text
        NoteActivity show = open(1, storedNote("<p>third</p>"));
        assertTrue(page(show) instanceof NoteDetailFragment);
        show.findViewById(R.id.edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(show) instanceof NoteEditorFragment);
        ((KnifeText) show.findViewById(R.id.knife)).setText("fourth");
        show.findViewById(R.id.save_confirm).performClick();
        StandIn.await(() -> rows().contains("fourth"));
        shadowOf(show).clickMenuItem(android.R.id.home);
        // Up from an editor that was opened off the detail page goes back to that page with the
        // saved text, and the activity stays open.
        StandIn.await(() -> page(show) instanceof NoteDetailFragment);
        assertEquals("fourth", ((KnifeText) show.findViewById(R.id.note_content)).getText().toString().trim());
        assertTrue(!show.isFinishing());
    }
}
