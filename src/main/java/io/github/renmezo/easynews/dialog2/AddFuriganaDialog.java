/*
 * Shows a piece of text with furigana added. The dialog shows a spinner until FuriganaRequester
 * returns HTML, then swaps the spinner for a RubyWebView that displays the result. The input text
 * travels through the fragment arguments: newInstance stores it and onAttach reads it back. The
 * request is started from onCreateView only after both views are bound, because the callback
 * writes to them. An error dismisses the dialog, and an empty response leaves the spinner showing
 * with nothing else happening.
 */
package io.github.renmezo.easynews.dialog2;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.github.ybq.android.spinkit.SpinKitView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.furigana2.FuriganaRequester;
import io.github.renmezo.easynews.ui.view.RubyWebView;

public class AddFuriganaDialog extends DialogFragment {
    public static final String TAG = AddFuriganaDialog.class.getName();

    private Context context;
    private String input;
    private RubyWebView resultView;
    private SpinKitView loadingView;

    private void loadFurigana() {
        FuriganaRequester.requestFurigana(
                context,
                input,
                new FuriganaRequester.FuriganaCallback() {
                    @Override
                    public void onFurigana(String response) {

                        // An empty response is ignored, so the spinner stays visible, the result
                        // view stays hidden and nothing dismisses the dialog.
                        if (!response.isEmpty()) {
                            loadingView.setVisibility(View.GONE);
                            resultView.setVisibility(View.VISIBLE);
                            // The response is unescaped first and then passed through the article
                            // styling before loading; the completion callback is deliberately
                            // empty.
                            resultView.loadHtml(FeedHelper.styleArticleHtml(FeedHelper.unescapeHtml(response)), () -> {
                            });
                        }
                    }

                    @Override
                    public void onError(String message) {
                        dismiss();
                    }
                }
        );
    }

    /**
     * The input is put in a Bundle rather than a field, so it is still present if the framework
     * re-creates the fragment from its arguments.
     */
    public static AddFuriganaDialog newInstance(String input) {
        AddFuriganaDialog fragment = new AddFuriganaDialog();
        Bundle args = new Bundle();
        args.putString("input", input);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        // 80% of the screen width, centred
        Window window = this.requireDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // For example, a 1080 px wide display gives an 864 px wide window, with the height
        // following the content.
        window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

        Bundle bundle = this.getArguments();
        // Assumes the fragment came from newInstance; without arguments the bundle is null and
        // this line throws.
        input = bundle.getString("input");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, so it comes
        // before inflation.
        this.requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialogfragment_add_furigana, container);

        resultView = root.findViewById(R.id.result);
        loadingView = root.findViewById(R.id.spin_kit);

        // The callback touches loadingView and resultView, so the request starts only after both
        // are assigned.
        loadFurigana();

        return root;
    }

}
