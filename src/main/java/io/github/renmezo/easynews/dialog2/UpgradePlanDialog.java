/*
 * Shows an untitled dialog, 80% of the screen width, with a message passed as HTML. newInstance
 * stores the message under "benefit", and onCreateView reads it back and renders it into the
 * message view.
 */
package io.github.renmezo.easynews.dialog2;

import android.app.Dialog;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import io.github.renmezo.easynews.R;

public class UpgradePlanDialog extends DialogFragment {

    public static UpgradePlanDialog newInstance(String benefit) {
        UpgradePlanDialog fragment = new UpgradePlanDialog();
        Bundle bundle = new Bundle();
        // The key must match the one onCreateView reads.
        bundle.putString("benefit", benefit);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Sizes the window to 80% of the screen width.
    @Override
    public void onResume() {
        Dialog dialog = requireDialog();
        Window window = dialog.getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        window.setLayout((int) (size.x * 0.8), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed before the layout is inflated, since window features cannot
        // be requested after content is added.
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialogfragment_upgrade_plan, container);
        Bundle arguments = getArguments();
        String message = arguments.getString("benefit");
        TextView textView = view.findViewById(R.id.message);
        // HTML tags in the message are parsed into styled text rather than shown literally.
        textView.setText(Html.fromHtml(message));

        return view;
    }
}
