/*
 * Asks the user to rate the app. Its only button opens the store page through UiUtils, records
 * through AuthManager that the rating prompt was answered, and dismisses the dialog. Closing it by
 * any other means records nothing in this class. onStart sizes the window to 80% of the display
 * width, centred.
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

import com.google.android.material.button.MaterialButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.api.message.UiUtils;

public class RatingDialog extends DialogFragment {

    private Context context;

    private MaterialButton okButton;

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

        View root = inflater.inflate(R.layout.dialogfragment_rating, container);

        okButton = root.findViewById(R.id.ok);

        okButton.setOnClickListener(v -> {
            UiUtils.openPlayStore(context);
            // The flag is set as soon as the store is opened, regardless of what the user does
            // there.
            AuthManager.setRateOrNot(context, true);
            dismiss();
        });

        return root;

    }

}
