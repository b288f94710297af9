/*
 * Abstract base for downloader-style dialogs. It inflates the shared downloader layout and binds
 * the list, two action buttons, the spinner and the container into protected fields. The behaviour
 * is left to subclasses. The window has no title and a transparent background, and the dialog
 * cannot be cancelled by the back button or by touching outside it. Subclasses must therefore
 * dismiss it themselves. onStart sets the window to 80% of the display width, centred.
 */
package io.github.renmezo.easynews.dialog2;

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
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.button.MaterialButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.adapter.DownloadAdapter;

public abstract class BaseSheet extends DialogFragment {
    protected Context context;

    protected RecyclerView recyclerView;
    /**
     * Never assigned in this class; a subclass has to create it and attach it to recyclerView
     * itself.
     */
    protected DownloadAdapter adapter;
    protected MaterialButton primaryButton;
    protected MaterialButton secondaryButton;
    protected SpinKitView progressView;
    protected LinearLayout downloaderLayout;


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
        // Replaces the default window background with a transparent one, so only what the inflated
        // layout draws is visible.
        this.requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Blocks cancelling by back press; the call below additionally turns off cancelling by an
        // outside touch on the dialog itself.
        setCancelable(false);
        this.requireDialog().setCanceledOnTouchOutside(false);

        View root = inflater.inflate(R.layout.dialogfragment_downloader, container);

        recyclerView = root.findViewById(R.id.recyclerview);
        primaryButton = root.findViewById(R.id.action);
        secondaryButton = root.findViewById(R.id.action2);
        progressView = root.findViewById(R.id.spin_kit);
        downloaderLayout = root.findViewById(R.id.downloader);

        // The protected fields are assigned only here, so a subclass that overrides this method
        // must call super and use the returned root before touching them.
        return root;
    }
}
