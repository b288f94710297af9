/*
 * Shows one saved note read-only. The Note arrives in the argument Bundle under "item", and
 * onCreateView puts its content into a KnifeText and wires an edit button that hands the same Note
 * to NoteActivity.openEditor. While resumed, the fragment registers itself with ELer and loads a
 * banner into the placeholder view captured in onCreateView.
 */
package io.github.renmezo.easynews.notes;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.yangli.knife.KnifeText;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.Note;
import io.github.renmezo.easynews.ui.activity.NoteActivity;
import io.github.renmezo.easynews.ads.AdLoader;

public class NoteDetailFragment extends Fragment {


    /**
     * Assigned in onCreateView, which runs before onResume, so it is already set when the banner
     * is requested.
     */
    private FrameLayout adContainer;


    public NoteDetailFragment() {
    }

    public static NoteDetailFragment newInstance(Note note) {

        NoteDetailFragment fragment = new NoteDetailFragment();
        Bundle arg = new Bundle();
        // The key "item" must match the one onCreateView reads back through getArguments().
        arg.putParcelable("item", note);
        fragment.setArguments(arg);

        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Finishes the host for the toolbar's up arrow, then still falls through to return the
            // superclass result.
            case android.R.id.home: {
                getActivity().finish();
                break;
            }


        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clears the registration made in onResume, so this fragment is registered only while it
        // is resumed.
        ELer.getInstance().setCurrentFragment(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        ELer.getInstance().setCurrentFragment(this);

        AdLoader.showBannerAd(requireContext(),adContainer);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_note_detail, container, false);

        setHasOptionsMenu(true);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.setTitle(getString(R.string.note_detail));

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back);
        // SRC_ATOP keeps the arrow's shape and paints it white.
        drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        activity.getSupportActionBar().setHomeAsUpIndicator(drawable);


        KnifeText knifeText = rootView.findViewById(R.id.note_content);

        final Note note = getArguments().getParcelable("item");

        knifeText.fromHtml(note.getContent());

        ImageButton editBtn = rootView.findViewById(R.id.edit);
        // The listener captures the final note read from the arguments, so editing always starts
        // from the note this fragment was built with.
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((NoteActivity)(getActivity())).openEditor(note);

            }
        });


       adContainer =  rootView.findViewById(R.id.fl_adplaceholder);


        return rootView;
    }
}
