/*
 * Dialog that shows a tag and a numbered list of metadata strings as styled HTML, with a button
 * that adds the tag to the word book. newInstance puts the tag and the list in the argument
 * bundle, and onCreate reads them back. onCreateView builds the view from those fields, and
 * onResume sizes the window to 80% of the screen width, centred.
 */
package io.github.renmezo.easynews.feedsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.util.words.WordBook;
import io.github.renmezo.easynews.ui.view.RubyWebView;

public class MetadataDialog extends DialogFragment {

    private String tag;
    private String[] metadataList;
    private Context context;

    public static MetadataDialog newInstance(String tag, String[] metadataList) {
        MetadataDialog metadataDialog = new MetadataDialog();
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putStringArray("data", metadataList);
        metadataDialog.setArguments(args);
        return metadataDialog;
    }
    /**
     * Numbers the entries from 1, so {"x","y"} becomes <p>1) x</p><p>2) y</p>. The whole string is
     * then unescaped and styled through FeedHelper before it is loaded. isUsingFurigana is not
     * read.
     */
    private void populateMetadata(RubyWebView webView, boolean isUsingFurigana) {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < metadataList.length; i++) {
            html.append("<p>" + (i+1) + ") " + metadataList[i] + "</p>");
        }
        html = new StringBuilder(FeedHelper.styleArticleHtml(FeedHelper.unescapeHtml(html.toString())));

        webView.loadHtml(html.toString(), () -> {

        });
    }

    @Override
    public void onResume() {
        Window window = requireDialog().getWindow();
        Point size = new Point();

        // Store dimensions of the screen in `size`
        Display display = window.getWindowManager().getDefaultDisplay();
        // For a display 1080 pixels wide, the dialog width becomes (int)(1080 * 0.8) = 864, with
        // the height wrapping the content.
        display.getSize(size);

        // Set the width of the dialog proportional to 80% of the screen width
        window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Call super after sizing
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag and metadataList are assigned only here, from the keys newInstance writes.
        tag = getArguments().getString("tag");
        metadataList = getArguments().getStringArray("data");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = requireDialog().getWindow();
        // The window may be null. When present, its title is removed and its background made
        // transparent before the layout is inflated.
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = inflater.inflate(R.layout.dialogfragment_metadata, container);

        view.findViewById(R.id.add_2_wordbook_btn).setOnClickListener(view1 -> {
            // Only the tag goes to the word book, with null as the third argument. The metadata
            // entries are not saved.
            WordBook.addWord(context, tag, null);

        });

        ((TextView) view.findViewById(R.id.tag)).setText(tag);

        RubyWebView rubyWebView = view.findViewById(R.id.metadata);
        populateMetadata(rubyWebView, true);

        return view;
    }
}
