/*
 * Lists every saved note and opens a new-note session from the floating button. loadNotes queries
 * all rows of NotesContract.NOTES_URI and rebuilds the shared notes list in place, then sorts it.
 * It then refreshes the adapter, toggles the empty-state image and stops the refresh spinner.
 * Loading runs from onCreateView, on every onResume and on swipe-to-refresh, so the list picks up
 * edits and deletions made in NoteActivity.
 */
package io.github.renmezo.easynews.notes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.Note;
import io.github.renmezo.easynews.data.contract.NotesContract;
import io.github.renmezo.easynews.presentation.adapter.NotesAdapter;
import io.github.renmezo.easynews.ui.activity.NoteActivity;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

public class NotebookFragment extends Fragment {

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyView;
    private FloatingActionButton fab;


    /**
     * One list instance for the fragment's whole life: it is handed to NotesAdapter in
     * onCreateView, and loadNotes clears and refills it instead of reassigning it.
     */
    private ArrayList<Note> notes = new ArrayList<>();
    private NotesAdapter adapter;

    private FrameLayout adContainer;


    public NotebookFragment() {
    }

    public static NotebookFragment newInstance() {
        return new NotebookFragment();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so returning from NoteActivity shows saved or deleted notes; on
        // first display this repeats the load already started in onCreateView.
        loadNotes();
        AdLoader.showBannerAd(requireContext(),adContainer);
    }

    @Override
    public void onStart() {
        super.onStart();
        // fab is bound in onCreateView, which always runs before onStart.
        fab.show();
        UiUtils.playEntranceAnimation(fab);
    }

    public void loadNotes() {

        // The spinner is switched on here and switched off in both callbacks, so a failed query
        // does not leave it running.
        swipeRefresh.setRefreshing(true);

        DatabaseHelper.queryRecords(requireContext(),
                NotesContract.NOTES_URI,
                null, null, null,
                null,
                new DatabaseCallback<Cursor>() {
                    @Override
                    public void onError(String message) {
                        if(swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onSuccess(Cursor cursor) {
                        try {
                            // Cleared first so a reload never duplicates entries; an empty cursor
                            // leaves the list empty.
                            notes.clear();
                            if (cursor.moveToFirst()) {
                                do {
                                    notes.add(new Note(cursor));

                                } while (cursor.moveToNext());
                            }

                            // The order comes from Note's own compareTo, because the query passes
                            // no sort order.
                            Collections.sort(notes);

                        } finally {
                            // Placed in finally so the cursor is closed and the view updated even
                            // if building a Note from a row throws.
                            cursor.close();

                            adapter.notifyDataSetChanged();

                            // Zero notes shows the empty-state image; any note hides it.
                            if (notes.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                            if(swipeRefresh.isRefreshing()) {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_notes_list, container, false);

        recyclerView = rootView.findViewById(R.id.notes_recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);

        emptyView = rootView.findViewById(R.id.list_is_empty);

        // The adapter receives this fragment and the same notes list that loadNotes fills.
        adapter = new NotesAdapter(requireContext(), this, notes);
        recyclerView.setAdapter(adapter);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh runs the same full reload as onResume.
                loadNotes();
            }
        });


        fab = rootView.findViewById(R.id.floating_action_btn);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(requireContext(), NoteActivity.class);
                // Mode 3 starts NoteActivity for a new note, so no note extra is sent.
                intent.putExtra("mode", 3);
                startActivity(intent);

            }
        });


        // Runs before adContainer is assigned below, which is fine because loadNotes never touches
        // it.
        loadNotes();

        adContainer = (FrameLayout)rootView.findViewById(R.id.fl_adplaceholder);

        return rootView;
    }



}
