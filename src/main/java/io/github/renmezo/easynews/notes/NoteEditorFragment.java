/*
 * Creates or edits a note in a KnifeText editor, choosing its behaviour from the mode int returned
 * by NoteActivity.getMode(). In modes 1 and 2 the Note is read from the argument Bundle key "item"
 * and its content is preloaded. In mode 3 no arguments are set and the editor starts empty. The
 * save button inserts a new row for mode 3 (the saved note is then edited as in mode 2), or updates
 * the row matching the note's _id for modes 1 and 2. Both paths go through DatabaseHelper
 * callbacks that show a snackbar on success. The
 * formatting buttons forward to editor methods, and the up arrow either finishes the host or
 * re-reads the saved note and reopens it in the detail view.
 */
package io.github.renmezo.easynews.notes;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.yangli.knife.KnifeText;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.Note;
import io.github.renmezo.easynews.data.contract.NotesContract;
import io.github.renmezo.easynews.ui.activity.NoteActivity;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.Calendar;

public class NoteEditorFragment extends Fragment {

    /**
     * Bound in onCreateView; the save, formatting, link dialog and lifecycle callbacks that use it
     * all run after the view exists.
     */
    private KnifeText editor;

    public NoteEditorFragment() {
    }

    /**
     * Sets no arguments, so it is only for mode 3, where the "item" key is never read.
     */
    public static NoteEditorFragment newBlankInstance() {
        return new NoteEditorFragment();
    }

    public static NoteEditorFragment newInstance(Note note) {

        NoteEditorFragment fragment = new NoteEditorFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("item", note);
        fragment.setArguments(arg);

        return fragment;
    }


    private void showLinkDialog() {
        // Captured before the dialog opens, so the link applies to the range that was selected
        // when the link button was pressed, even if the selection changes before OK.
        final int selectionStart = editor.getSelectionStart();
        final int selectionEnd = editor.getSelectionEnd();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Back and outside taps do not close the dialog; the user must pick OK or Cancel.
        builder.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.dialog_link, null, false);
        final EditText linkInput = view.findViewById(R.id.edit);

        builder.setView(view);

        builder.setTitle(R.string.edit_link);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String link = linkInput.getText().toString().trim();
                // The input is trimmed first, so blank or whitespace-only text leaves the editor
                // untouched.
                if (TextUtils.isEmpty(link))
                    return;
                editor.link(link, selectionStart, selectionEnd);

            }
        });
        // AlertDialog dismisses itself when a button is pressed, so an empty handler is enough for
        // Cancel.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home: {
                // mode 1: opened from the detail view, 2: edit, 3: new note
                final int mode = ((NoteActivity) getActivity()).getMode();
                // Edit and new-note sessions simply close the activity on up.
                if (mode == 3 || mode == 2) {
                    getActivity().finish();
                } else if (mode == 1) {
                    // For mode 1 the row is re-read by _id instead of reusing the argument Note,
                    // so the reopened detail view shows whatever was last saved rather than the
                    // content the editor was opened with.
                    final long id = ((Note) getArguments().getParcelable("item")).getId();

                    String[] queryArgs = new String[1];
                    // The id is bound as a string to the "_id=?" placeholder; for example, id 42
                    // becomes "42".
                    queryArgs[0] = "" + id;

                    DatabaseHelper.queryRecords(requireContext(),
                            NotesContract.NOTES_URI,
                            null,
                            "_id=?",
                            queryArgs,
                            null,
                            new DatabaseCallback<Cursor>() {
                                @Override
                                public void onSuccess(Cursor cursor) {
                                    // If no row matches, for example because the note was deleted,
                                    // nothing is opened and the editor stays on screen.
                                    if (cursor.moveToFirst()) {

                                        Note note = new Note(cursor);
                                        ((NoteActivity) getActivity()).openNote(note);
                                    }
                                }

                                @Override
                                public void onError(String message) {

                                }
                            }
                    );

                }
                break;
            }


        }

        // Every path, including the up-arrow case, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        ELer.getInstance().setCurrentFragment(null);

        // editor.hideSoftInput() here and editor.showSoftInput() in onResume are called as a pair
        // around each resumed period.
        editor.hideSoftInput();

    }

    @Override
    public void onResume() {
        super.onResume();
        ELer.getInstance().setCurrentFragment(this);

        editor.showSoftInput();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_note_editor, container, false);

        setHasOptionsMenu(true);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.setTitle(getString(R.string.editor));


        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back);
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        activity.getSupportActionBar().setHomeAsUpIndicator(drawable);


        editor = rootView.findViewById(R.id.knife);

        // Read once when the view is created and kept final so the save listener below can capture
        // it.
        final int mode = ((NoteActivity) getActivity()).getMode();

        // Only modes 1 and 2 have an argument Bundle; reading it in mode 3 would hit the absent
        // arguments left by newBlankInstance.
        if (mode == 1 || mode == 2) {
            final Note note = (Note) getArguments().getParcelable("item");
            editor.fromHtml(note.getContent());

        }

        ImageButton confirm = rootView.findViewById(R.id.save_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both save branches stamp the note with the current time in milliseconds since
                // the epoch.
                long now = Calendar.getInstance().getTimeInMillis();
                ContentValues values = new ContentValues();
                switch (((NoteActivity) getActivity()).getMode()) {
                    case 3: {
                        // The content comes from editor.toHtml() at the moment of the click, so
                        // repeated saves store the latest text.
                        Note newNote = new Note(now, editor.toHtml());
                        newNote.fillContentValues(values);
                        DatabaseHelper.insertRecord(requireContext(), NotesContract.NOTES_URI, values, new DatabaseCallback<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                // The snackbar appears only when the provider returned a row Uri;
                                // a null Uri shows nothing.
                                if (uri != null) {
                                    UiUtils.showSnackbar(UiUtils.getString2(R.string.saved));
                                    // the saved note is edited from now on (mode 2), so a later save updates its row
                                    newNote.setId(ContentUris.parseId(uri));
                                    Bundle arg = new Bundle();
                                    arg.putParcelable("item", newNote);
                                    setArguments(arg);
                                    getActivity().getIntent().putExtra("mode", 2);
                                }
                            }

                            @Override
                            public void onError(String message) {

                            }
                        });

                        break;
                    }
                    case 2:
                    case 1: {

                        // The argument Note is changed in place with the new time and content, and
                        // its values are then written.
                        Note note = (Note) getArguments().getParcelable("item");

                        note.setTime(now);

                        note.setContent(editor.toHtml());
                        note.fillContentValues(values);

                        String[] queryArgs = new String[1];
                        queryArgs[0] = "" + note.getId();
                        // The update is limited to the row whose _id equals the note's id, bound
                        // the same way as in the up-arrow query.
                        DatabaseHelper.updateRecords(requireContext(), NotesContract.NOTES_URI, values, "_id=?", queryArgs, new DatabaseCallback<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                // Success is reported only when exactly one row matched; a result
                                // of 0 shows no snackbar.
                                if (integer == 1) {
                                    UiUtils.showSnackbar(UiUtils.getString2(R.string.saved));
                                }

                            }

                            @Override
                            public void onError(String message) {

                            }
                        });
                    }
                }

            }
        });


        ImageButton bold = rootView.findViewById(R.id.bold);
        bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each style button passes the negation of editor.contains, called with its own
                // code (1 here, 2 to 6 for the others), to its own editor method.
                editor.bold(!(editor.contains(KnifeText.FORMAT_BOLD)));
            }
        });

        ImageButton italic = rootView.findViewById(R.id.italic);
        italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.italic(!(editor.contains(KnifeText.FORMAT_ITALIC)));
            }
        });

        ImageButton underline = rootView.findViewById(R.id.underline);
        underline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.underline(!(editor.contains(KnifeText.FORMAT_UNDERLINED)));
            }
        });

        ImageButton strikeThrough = rootView.findViewById(R.id.strikethrough);
        strikeThrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.strikethrough(!(editor.contains(KnifeText.FORMAT_STRIKETHROUGH)));
            }
        });

        // Bullet, quote and link get listeners only on API 24 (N) and later; on older devices
        // those buttons stay in the layout but do nothing when tapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            ImageButton bullet = rootView.findViewById(R.id.bullet);
            bullet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.bullet(!(editor.contains(KnifeText.FORMAT_BULLET)));
                }
            });

            ImageButton quote = rootView.findViewById(R.id.quote);
            quote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.quote(!editor.contains(KnifeText.FORMAT_QUOTE));
                }
            });

            ImageButton link = rootView.findViewById(R.id.link);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLinkDialog();
                }
            });

        }

        // Undo, redo and clear each forward directly to one editor method; the fragment keeps no
        // history of its own.
        ImageButton undo = rootView.findViewById(R.id.undo);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.undo();
            }
        });

        ImageButton redo = rootView.findViewById(R.id.redo);
        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.redo();
            }
        });

        ImageButton clear = rootView.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.clearFormats();
            }
        });


        return rootView;
    }
}
