/*
 * Lets the user report a feed item with a free-text reason. newInstance stores the FeedItem as a
 * Parcelable argument, and onCreateView reads it back, shows its title in an HTML message and
 * wires the submit button. Empty input only shows a toast and keeps the dialog open. Otherwise the
 * report goes to FeedFetcher with the item's id, URL, extracted title and the user's text. The
 * dialog then closes at once, and ReportCallback shows the outcome later.
 */
package io.github.renmezo.easynews.dialog2;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.remote.FeedFetcher;

@SuppressWarnings("ConstantConditions")
public class ReportFeedDialogFragment extends DialogFragment {

    /**
     * Package-private so that ReportCallback can read it when the report result arrives after
     * dismissal.
     */
    Context context;


    public static ReportFeedDialogFragment newInstance(FeedItem item) {
        ReportFeedDialogFragment fragment = new ReportFeedDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("feed", item);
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
        window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.dialogfragment_report, container);

        MaterialButton submit = root.findViewById(R.id.btn_submit);
        EditText feedback = root.findViewById(R.id.feedback_edit);

        // Assumes the fragment was built by newInstance; without arguments or the "feed" entry,
        // the title lookup below throws.
        FeedItem feed = getArguments().getParcelable("feed");

        TextView msg = root.findViewById(R.id.message);
        msg.setText(Html.fromHtml(context.getString(R.string.why_report, feed.getTitle())));

        submit.setOnClickListener(v -> {
            String input = feedback.getText().toString();

            // Only a completely empty string is rejected; whitespace-only text is sent as it is.
            if (input.isEmpty()) {
                Toast.makeText(context, context.getString(R.string.input_cannot_be_empty), Toast.LENGTH_SHORT).show();
            } else {
                FeedFetcher.sendReport(
                        context,
                        feed.getId(),
                        feed.getUrl(),
                        FeedHelper.extractText(feed.getTitle()),
                        input,
                        new ReportCallback(this)
                );
                // Dismisses straight after starting the send without waiting; success or failure
                // is reported only through ReportCallback.
                dismiss();
            }
        });

        return root;
    }


}
