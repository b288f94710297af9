/*
 * Bottom sheet of actions for one Note passed in the argument Bundle under "item". The view and
 * edit actions start NoteActivity with mode 1 or 2 and put the note under the extra "note_item".
 * The delete action removes the note's row by _id and then reports through NoteActionListener so
 * the host can refresh.
 */
package io.github.renmezo.easynews.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.Note;
import io.github.renmezo.easynews.data.contract.NotesContract;
import io.github.renmezo.easynews.ui.activity.NoteActivity;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.api.message.UiUtils;

public class NoteActionsSheet extends BottomSheetDialogFragment {


    /**
     * Set through setListener; the delete callback notifies it only when it has been set.
     */
    private NoteActionListener listener;

    public NoteActionsSheet() {
    }

    public static NoteActionsSheet newInstance(Note note) {
        NoteActionsSheet fragment = new NoteActionsSheet();
        Bundle arg = new Bundle();
        arg.putParcelable("item", note);

        fragment.setArguments(arg);
        return fragment;
    }

    public void setListener(NoteActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating through a clone wrapped in the theme from UiUtils.getThemeResId() makes the
        // sheet's views use that theme rather than the plain context theme.
        LayoutInflater myInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));
        View rootView = myInflater.inflate(R.layout.bottom_sheet_note_actions, container, false);



        final Note item = getArguments().getParcelable("item");

        rootView.findViewById(R.id.view_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(requireContext(), NoteActivity.class);
                intent.putExtra("mode", 1);
                // The extra key "note_item" differs from the "item" argument key the fragments
                // use, so NoteActivity reads it under this name.
                intent.putExtra("note_item", item);

                requireContext().startActivity(intent);
                // Dismissed right after starting the activity, so the sheet is gone when the user
                // comes back.
                NoteActionsSheet.this.dismiss();

            }
        });
        rootView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(requireContext(), NoteActivity.class);
                intent.putExtra("mode", 2);
                intent.putExtra("note_item", item);

                requireContext().startActivity(intent);
                NoteActionsSheet.this.dismiss();
            }
        });
        rootView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final long id = item.getId();
                String[] queryArgs= new String[1];
                // The note id is bound as a string to the "_id=?" placeholder, so only that one
                // row is targeted.
                queryArgs[0] = ""+id;
                DatabaseHelper.deleteRecords(requireContext(), NotesContract.NOTES_URI, "_id=?", queryArgs, new DatabaseCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {

                        // Dismissal and notification happen only on success; on error the sheet
                        // stays open and nothing is reported.
                        NoteActionsSheet.this.dismiss();
                        if (listener != null) {
                            listener.onChanged();
                        }
                    }

                    @Override
                    public void onError(String message) {

                    }
                });
            }
        });


        return rootView;

    }


    /**
     * Implemented by the owner of the note list so it can reload after a delete.
     */
    public interface NoteActionListener {
        void onChanged();
    }
}
