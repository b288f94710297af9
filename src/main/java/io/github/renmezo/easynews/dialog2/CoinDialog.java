/*
 * Shows a price message as HTML and offers a button that earns a free coin by watching a rewarded
 * ad. newInstance stores the price string in the arguments, and onCreateView reads it back and
 * renders it with Html.fromHtml. On click, the dialog dismisses itself first and then starts the
 * ad with a CoinRewardCallback. That callback later reads this dialog's context field to show its
 * toast.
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
import io.github.renmezo.easynews.ads.AdLoader;

public class CoinDialog extends DialogFragment {

    /**
     * Package-private so that CoinRewardCallback can use it after the dialog is gone; it is set in
     * onAttach and never cleared here.
     */
    Context context;

    public static CoinDialog newInstance(String price) {
        CoinDialog fragment = new CoinDialog();
        Bundle args = new Bundle();
        args.putString("price", price);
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
        // For example, a 720 px wide display gives a 576 px wide window, centred, with the height
        // wrapping the content.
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
        View root = inflater.inflate(R.layout.dialogfragment_coin, container);

        Bundle bundle = this.getArguments();
        // Requires arguments from newInstance; if they are missing, the bundle is null and
        // getString throws.
        String price = bundle.getString("price");

        TextView msg = root.findViewById(R.id.message);
        msg.setText(Html.fromHtml(price));


        MaterialButton ok = root.findViewById(R.id.get_free_coin_btn);
        ok.setOnClickListener(v -> {
            // The dialog is dismissed before the ad is shown; the ad and the later toast both rely
            // on the context captured in onAttach, not on the dialog still being visible.
            dismiss();
            AdLoader.showRewardedAd(context, new CoinRewardCallback(this));
        });

        return root;
    }
}
