/*
 * Explains why a permission is needed and passes the user's confirmation back through
 * PermissionListener. The message comes from a format string resource with two other resource
 * strings inserted, rendered as HTML. Pressing OK calls the listener and then dismisses. Nothing
 * in this class reports a dismissal by any other route.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import io.github.renmezo.easynews.R;

public class PermissionDialog extends DialogFragment {

    private Context context;
    /**
     * Held only in this field and not in the arguments; it is supplied solely through the
     * constructor.
     */
    private PermissionListener listener;

    public PermissionDialog() {
    }

    public PermissionDialog(PermissionListener listener) {
        this.listener = listener;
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
        View root = inflater.inflate(R.layout.dialogfragment_need_permission, container);


        MaterialButton ok = root.findViewById(R.id.ok);
        TextView msg = root.findViewById(R.id.message);

        // Html.fromHtml is used so that markup in the formatted resource string shows as styling
        // rather than raw tags.
        msg.setText(Html.fromHtml(context.getString(R.string.reason_need_permission,
                context.getString(R.string.audio_visualization),
                context.getString(R.string.record_audio)
        )));
        ok.setOnClickListener(v -> {
            // The listener runs before dismiss, so it is called while the dialog is still
            // attached.
            if (listener != null) {
                listener.onConfirmed();
            }
            dismiss();
        });

        return root;
    }

    public interface PermissionListener {
        void onConfirmed();
    }

}
