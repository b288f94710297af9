/*
 * Shows one saved word in a bottom sheet, where it can be edited, deleted or looked up in the
 * dictionary. The Word goes into a bundle under the key word that newInstance passes to
 * setArguments, and onAttach reads it back by that key, while the two listeners are plain fields
 * set by newInstance. onCreateView builds the view, wires save and delete to WordBook through
 * UpdateWordListener and DeleteWordListener, which reach back into this dialog's word and listener
 * fields, and then starts the dictionary lookup that fills the analysis list.
 */
package io.github.renmezo.easynews.ui.wordbook;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.WordAnalysisAdapter;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.dictionary.DictionaryService;
import io.github.renmezo.easynews.dictionary.WordEntry;
import io.github.renmezo.easynews.api.word.Word;
import io.github.renmezo.easynews.util.words.WordBook;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class WordDetailDialog extends BottomSheetDialogFragment {

    public static final String TAG = WordDetailDialog.class.getName();
    /**
     * Read by key in onAttach; UpdateWordListener overwrites its word and note after a successful
     * save, so listeners see the edited values.
     */
    Word word;

    WordEditedListener editedListener;
    WordDeletedListener deletedListener;

    private RecyclerView recyclerView;
    private WordAnalysisAdapter adapter;
    private LinearLayout processingView;
    private FrameLayout adContainer;
    private Context context;

    /**
     * Shows the processing view in place of the list while the lookup runs. On error, only the
     * processing view is hidden, so the list stays hidden; on success, the list is shown with the
     * returned entries. It uses processingView, recyclerView and adapter, so it can only run after
     * onCreateView has set them.
     */
    private void fetchDefinitions() {
        // words containing digits are not looked up
        Pattern p = Pattern.compile(".*\\d.*");
        // matches() needs the whole text to fit, so one digit anywhere is enough: abc1 is skipped
        // and abc is looked up. A dot does not match a line break, so a digit after a newline is
        // not caught.
        if (p.matcher(word.getWord()).matches()) return;
        processingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        DictionaryService.lookup(context, word.getWord(), new DictionaryService.DictionaryCallback() {

            @Override
            public void onError() {
                processingView.setVisibility(View.GONE);
            }

            @Override
            public void suc(ArrayList<WordEntry> entries) {
                processingView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.setEntries(entries);
            }
        });
    }

    public static WordDetailDialog newInstance(Word word, WordEditedListener editedListener, WordDeletedListener deletedListener) {
        WordDetailDialog dialogFragment = new WordDetailDialog();
        Bundle args = new Bundle();
        args.putParcelable("word", word);
        // Only the Word goes in the bundle; the listeners set next live in plain fields.
        dialogFragment.setArguments(args);
        dialogFragment.deletedListener = deletedListener;
        dialogFragment.editedListener = editedListener;
        return dialogFragment;
    }

    private void setupRecyclerView() {
        LinearLayoutManager layout = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layout);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new WordAnalysisAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adContainer is only set in onCreateView, so this relies on onCreateView having run first.
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast relies on super.onCreateDialog returning a BottomSheetDialog.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Runs each time the dialog is shown, so the sheet is found and set up on the shown dialog
        // rather than when it is created.
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // size the sheet to the height of the screen
            behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Uses the same key, word, that newInstance put the Word under.
        this.word = getArguments().getParcelable("word");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a clone wrapped in the theme from UiUtils.getThemeResId makes the
        // sheet's views take that theme rather than the caller's.
        final LayoutInflater themedInflater = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));

        final View view = themedInflater.inflate(R.layout.bottom_sheet_wordbook, container, false);


        AppCompatImageButton closeButton = view.findViewById(R.id.close);
        // The close and delete icons each have a dark variant, chosen from UiUtils.isNightMode
        // once when the view is built.
        if (UiUtils.isNightMode())
            closeButton.setImageResource(R.drawable.ic_close_holo_dark);
        else
            closeButton.setImageResource(R.drawable.ic_close);

        closeButton.setOnClickListener(v -> WordDetailDialog.this.dismiss());

        final EditText inputWord = view.findViewById(R.id.input_word);
        inputWord.setText(word.getWord());

        final EditText inputNote = view.findViewById(R.id.input_note);
        inputNote.setText(word.getNote());

        view.findViewById(R.id.save_btn).setOnClickListener(v -> {
            // Hiding the save button blocks a second update until UpdateWordListener shows it
            // again on either outcome; the text sent is what the fields hold at click time.
            view.findViewById(R.id.save_btn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.saving).setVisibility(View.VISIBLE);
            WordBook.updateWord(context, word.getId(), inputWord.getText().toString(), inputNote.getText().toString(), new UpdateWordListener(this, view, inputWord, inputNote));

        });

        final AppCompatImageButton deleteButton = view.findViewById(R.id.delete_btn);
        if (UiUtils.isNightMode())
            deleteButton.setImageResource(R.drawable.ic_delete_holo_dark);
        else
            deleteButton.setImageResource(R.drawable.ic_delete);

        deleteButton.setOnClickListener(v -> {
            UiUtils.pulseView(deleteButton, 200);
            // Stays hidden after a successful delete; only DeleteWordListener's onError shows it
            // again.
            deleteButton.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.delete_processing).setVisibility(View.VISIBLE);
            WordBook.deleteWord(context, word.getId(), new DeleteWordListener(this, deleteButton, view));
        });

        // These must be found before setupRecyclerView and fetchDefinitions, which both use them.
        processingView = view.findViewById(R.id.processing);
        recyclerView = view.findViewById(R.id.recyclerview);
        setupRecyclerView();

        // Kept in a field so that onResume can place the banner ad in it later.
        adContainer = view.findViewById(R.id.fl_adplaceholder);
        fetchDefinitions();
        return view;
    }

    /**
     * Called by DeleteWordListener once the word is deleted, before dismiss() is called on the
     * dialog.
     */
    public interface WordDeletedListener {
        void onDeleted();
    }

    /**
     * Receives this dialog's own Word object, already updated with the saved word and note.
     */
    public interface WordEditedListener {
        void onEdited(Word word);
    }
}
