/*
 * Collects one word from the user in a centered dialog and passes it to WordBook.addWord. On
 * submit, the click handler checks the text, swaps the button for a spinner and hands over an
 * AddWordListener, which reaches back into this dialog's listener field once the add succeeds. The
 * context used for the add is stored in onAttach, so onAttach must run before the button is
 * pressed.
 */
package io.github.renmezo.easynews.ui.wordbook;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.button.MaterialButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.util.words.WordBook;

public class NewWordDialog extends DialogFragment {

    /**
     * Set only by newInstance, and package-visible so that AddWordListener can call its suc after
     * a successful add.
     */
    NewWordAddedListener listener;
    private Context context;

    public static NewWordDialog newInstance(NewWordAddedListener listener) {
        NewWordDialog fragment = new NewWordDialog();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onResume() {
        Window window = this.requireDialog().getWindow();
        Point size = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(size);
        // The width is 80% of the display width, truncated to an int, so a 1080-pixel-wide display
        // gives 864 pixels; the height follows the content.
        window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Remove the dialog title
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialogfragment_new_word, container);
        final EditText inputWord = view.findViewById(R.id.input_word);
        final SpinKitView progress = view.findViewById(R.id.spin_kit);
        final MaterialButton submitButton = view.findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(v -> {
            String word = inputWord.getText().toString();
            // An empty entry is rejected before anything else changes, so the button stays visible
            // and no add starts. Text made only of spaces is not empty and passes.
            if (word.isEmpty()) {
                inputWord.setError(getString(R.string.word_can_not_be_empty));
                return;
            }
            progress.setVisibility(View.VISIBLE);
            // An invisible button keeps its place in the layout but takes no clicks, so a second
            // add cannot start while this one is pending.
            submitButton.setVisibility(View.INVISIBLE);
            WordBook.addWord(context, word, new AddWordListener(this, progress, submitButton));
        });

        return view;
    }


    /**
     * Implemented by whoever calls newInstance; its suc runs once a word has been added.
     */
    public interface NewWordAddedListener {
        void suc();
    }
}
