/*
 * Shows a bottom sheet that opens at full screen height and lists a fixed set of podcast category
 * keys in a two-column grid. Choosing one forwards the key to the listener set by setListener and
 * then closes the sheet. onAttach stores the context that the adapter needs. onCreate switches to
 * the dark style in night mode. onCreateView inflates the layout, wires the close button and
 * builds the list. onCreateDialog expands the sheet once the dialog is shown.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.adapter.CategoryAdapter;

import java.util.ArrayList;

public class PodcastCategoriesSheet extends BottomSheetDialogFragment {

    public static final String TAG = PodcastCategoriesSheet.class.getSimpleName();

    /**
     * Filled by addCategories each time setupList runs, then handed to the adapter as its data.
     */
    private ArrayList<String> categories = new ArrayList<>();
    private CategoryAdapter adapter;
    private RecyclerView categoryList;
    private CategoryAdapter.CategoryListener listener;

    private Context context;

    /**
     * Fourteen fixed keys, appended in display order; the adapter passes the chosen key back
     * unchanged as the genre.
     */
    private void addCategories() {
        categories.add("arts");
        categories.add("business");
        categories.add("comedy");
        categories.add("education");
        categories.add("fiction");
        categories.add("history");
        categories.add("health_fitness");
        categories.add("kids_family");
        categories.add("leisure");
        categories.add("music");
        categories.add("news");
        categories.add("science_technology");
        categories.add("society_culture");
        categories.add("sports");
    }

    private void setupList() {
        addCategories();

        // The callback calls the listener without a null check, so setListener must run before any
        // category is tapped.
        adapter = new CategoryAdapter(context, categories, genre -> {
            listener.onCategorySelected(genre);
            dismiss();
        });
        int columns = 2;
        // Two vertical columns of equal width; the staggered layout lets rows of different heights
        // sit side by side.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        categoryList.setLayoutManager(gridLayoutManager);
        // This only promises that adapter changes do not resize the RecyclerView itself; the
        // category list never changes after setup.
        categoryList.setHasFixedSize(true);
        categoryList.setAdapter(adapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast holds because the material library's BottomSheetDialogFragment builds a
        // BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // open the sheet fully expanded
        dialog.setOnShowListener(dialog1 -> {

            // The listener's parameter is the same dialog, cast again to reach findViewById on it.
            BottomSheetDialog d = (BottomSheetDialog) dialog1;

            // design_bottom_sheet is the material library's id for the container that holds the
            // sheet content; its behavior controls height and state.
            FrameLayout bottomSheet = d.findViewById(
                    R.id.design_bottom_sheet);

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

            // The peek height is set to the whole screen height in pixels, so even the collapsed
            // state shows the full sheet. For example, a 2340-pixel-tall display gives a peek
            // height of 2340.
            behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);

            // This runs in the show listener because the sheet container and its behavior only
            // exist once the dialog is shown.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        });

        return dialog;
    }

    public void setListener(CategoryAdapter.CategoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to be called in onCreate, before the dialog is created, or it has no
        // effect; outside night mode the default style is kept.
        if (UiUtils.isNightMode()) {
            setStyle(STYLE_NORMAL, R.style.DarkTheme);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_podcast_categories, container, false);
        ImageButton close = v.findViewById(R.id.close);
        // Closing this way does not notify the listener.
        close.setOnClickListener(v1 -> dismiss());
        categoryList = v.findViewById(R.id.recyclerview);
        // categoryList must be assigned before setupList, which sets its layout manager and
        // adapter.
        setupList();
        return v;
    }
}
