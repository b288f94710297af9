/*
 * Shows one image full-screen in a zoomable PhotoView, taken either from a drawable resource or
 * from a URL loaded with Picasso. A loading panel covers the view until the image is ready, and
 * tapping the image dismisses the dialog. The factory methods set fields directly and also store
 * the values in an arguments bundle so they survive recreation.
 */
package io.github.renmezo.easynews.dialog2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.github.renmezo.easynews.R;

public class ZoomableImageDialog extends DialogFragment {

    /**
     * Used only when imageUrl is null or empty.
     */
    private int imageResId;
    private String imageUrl;
    private PhotoView photoView;
    private Context context;
    private RelativeLayout loadingPanel;

    public static ZoomableImageDialog newInstanceWithDrawable(int imageResId) {
        ZoomableImageDialog fragment = new ZoomableImageDialog();

        // Written into the field and into the arguments bundle for recreation.
        fragment.imageResId = imageResId;
        Bundle args = new Bundle();
        args.putInt("imageResId", imageResId);
        fragment.setArguments(args);
        return fragment;
    }

    public static ZoomableImageDialog newInstanceWithUrl(String imageUrl) {
        ZoomableImageDialog fragment = new ZoomableImageDialog();

        fragment.imageUrl = imageUrl;
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the window to match the parent in both directions.
        Window window = requireDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            imageResId = args.getInt("imageResId", imageResId);
            imageUrl = args.getString("imageUrl", imageUrl);
        }
        // A non-empty URL takes priority over the resource id. The loading panel is hidden when
        // Picasso reports success or an error; an error also shows a short message.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).into(photoView, new Callback() {
                @Override
                public void onSuccess() {
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    loadingPanel.setVisibility(View.GONE);
                    Toast.makeText(photoView.getContext(), "Failed to load image", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // A local drawable needs no loading, so the panel is hidden at once and the image is
            // drawn on a white background.
            loadingPanel.setVisibility(View.GONE);
            photoView.setBackgroundColor(context.getResources().getColor(R.color.white));
            photoView.setImageDrawable(context.getResources().getDrawable(imageResId));
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title is removed and the background made transparent before inflating, so only the
        // layout's image and panel are drawn.
        requireDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requireDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialogfragment_zoomable_image, container);
        photoView = view.findViewById(R.id.image_browser);
        loadingPanel = view.findViewById(R.id.image_browser_loadingPanel);
        // Any tap on the image closes the dialog.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireDialog().dismiss();
            }
        });

        return view;
    }
}
