/*
 * The notebook's own screen for one note, in one of three modes given by the extra "mode": 1 shows
 * the note (extra "note_item"), 2 edits it, 3 writes a new one. The fragments set their own toolbar
 * (the app themes have no action bar) and handle its up arrow. An editor opened from the note's page
 * keeps mode 1, so its up arrow goes back to the page.
 */
package io.github.renmezo.easynews.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.model.Note;
import io.github.renmezo.easynews.notes.NoteDetailFragment;
import io.github.renmezo.easynews.notes.NoteEditorFragment;

public class NoteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        // after a recreation the fragment manager brings back the page shown
        if (savedInstanceState == null) {
            Note note = getIntent().getParcelableExtra("note_item");
            switch (getMode()) {
                case 1:
                    openNote(note);
                    break;
                case 2:
                    openEditor(note);
                    break;
                default:
                    show(NoteEditorFragment.newBlankInstance());
                    break;
            }
        }
    }

    /** The mode of the intent: 1 show, 2 edit, 3 new (an editor changes 3 to 2 once it has saved the note). */
    public int getMode() {
        return getIntent().getIntExtra("mode", 3);
    }

    public void openNote(Note note) {
        show(NoteDetailFragment.newInstance(note));
    }

    public void openEditor(Note note) {
        show(NoteEditorFragment.newInstance(note));
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
