/*
 * Lists the notebook's notes: the note's text (its HTML shown as styled text) and the time of its
 * last save. A tap opens NoteActionsSheet (view, edit, delete) for the note; after a delete the
 * notebook reloads. The list is the notebook's own, refilled in place by NotebookFragment.loadNotes.
 */
package io.github.renmezo.easynews.presentation.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.Note;
import io.github.renmezo.easynews.notes.NoteActionsSheet;
import io.github.renmezo.easynews.notes.NotebookFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The adapter keeps the caller's list rather than a copy, so after that list is refilled
 * notifyDataSetChanged must be called for the rows to update.
 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteHolder> {
    private Context context;
    private NotebookFragment fragment;
    private ArrayList<Note> notes;

    public NotesAdapter(Context context, NotebookFragment fragment, ArrayList<Note> notes) {
        this.context = context;
        this.fragment = fragment;
        this.notes = notes;
    }

    @Override
    public NoteHolder onCreateViewHolder(ViewGroup parent, int vType) {
        // Inflated without attaching, so RecyclerView can add the row to the parent itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_note, parent, false);
        return new NoteHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NoteHolder holder, int pos) {
        final Note note = notes.get(pos);
        // toString keeps only the text of the parsed HTML, so bold, links and other markup are
        // dropped; trim removes the leading and trailing whitespace and line breaks that paragraph
        // tags leave.
        holder.content.setText(Html.fromHtml(note.getContent()).toString().trim());
        // The stored time is read as milliseconds since the epoch and shown in the device locale
        // as a medium date with a short time.
        holder.time.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(note.getTime())));
        holder.rootView.setOnClickListener(v -> {
            NoteActionsSheet sheet = NoteActionsSheet.newInstance(note);
            // Whatever the sheet reports through this listener, the whole notebook is reloaded
            // from its source instead of this row alone being changed.
            sheet.setListener(() -> fragment.loadNotes());
            // The context must be an AppCompatActivity for the sheet to reach a FragmentManager;
            // any other Context makes the cast throw when the row is tapped.
            sheet.show(((AppCompatActivity) context).getSupportFragmentManager(), "note_actions");
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list each time, so a refill shows only after the adapter is notified.
        return notes.size();
    }

    /**
     * Looks up the two TextViews once per inflated row, so rebinding a recycled row only sets text
     * and the click listener.
     */
    class NoteHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final TextView content;
        final TextView time;

        NoteHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            content = itemView.findViewById(R.id.content);
            time = itemView.findViewById(R.id.time);
        }
    }
}
