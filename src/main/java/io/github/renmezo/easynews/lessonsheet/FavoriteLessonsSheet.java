/*
 * Lists the lessons the logged-in user has favorited in a full-height bottom sheet with a banner
 * ad. onAttach stores the context, then onCreateView binds the views, builds the adapter in
 * setupList and fills it from FavoriteStore's ids in updateEmptyState, which needs the adapter to
 * exist first. Favorites are read only when the view is created, so changes made while it is open
 * are not reflected until a new view is built.
 */
package io.github.renmezo.easynews.lessonsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.lessonfavorite.FavoriteStore;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.adapter.MyLessonListAdapter;

public class FavoriteLessonsSheet  extends BottomSheetDialogFragment {

    private RecyclerView lessonList;
    private FrameLayout adContainer;
    private ImageView emptyImage;

    private Context context;

    /**
     * Fragment tag LessonsFragment uses when showing this sheet.
     */
    public static final String TAG = FavoriteLessonsSheet.class.getSimpleName();
    private MyLessonListAdapter adapter;

    /**
     * Takes no arguments; all content comes from FavoriteStore.
     */
    public static FavoriteLessonsSheet newInstance() {
        return new FavoriteLessonsSheet();
    }

    private void setupList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        lessonList.setLayoutManager(linearLayoutManager);
        lessonList.setHasFixedSize(true);
        // The adapter starts empty and receives lesson ids later through addLessonIds in
        // updateEmptyState.
        adapter = new MyLessonListAdapter(context);
        lessonList.setAdapter(adapter);
    }


    /**
     * Puts the banner ad into adContainer, which onCreateView must have bound first.
     */
    @Override
    public void onResume() {
        super.onResume();
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog d = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Same show listener as LessonClassesSheet: the sheet's behavior is passed the full screen
        // height in pixels and STATE_EXPANDED.
        d.setOnShowListener(dialog -> {
            final BottomSheetDialog sd = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = sd.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return d;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In night mode the dialog uses DarkTheme.
        if (UiUtils.isNightMode()) {
            setStyle(STYLE_NORMAL, R.style.DarkTheme);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.bottom_sheet_favorite_lessons,
                container, false);


        ImageButton closeB = view.findViewById(R.id.close);
        closeB.setOnClickListener(v -> dismiss());

        emptyImage = view.findViewById(R.id.list_is_empty);
        adContainer = view.findViewById(R.id.fl_adplaceholder);

        lessonList = view.findViewById(R.id.recyclerview);

        // setupList must run before updateEmptyState, which calls the adapter.
        setupList();
        updateEmptyState();
        return view;
    }

    /**
     * Shows the empty image when the user is logged out or has no stored favorite ids; otherwise
     * passes every id to the adapter and hides the image. Logged-out users see the empty image
     * even if ids are stored locally.
     */
    private void updateEmptyState() {
        if (ELer.getInstance().loggedIn) {
            String[] ids = FavoriteStore.getFavoriteIds(context);
            if (ids.length == 0) {
                emptyImage.setVisibility(View.VISIBLE);
            } else {
                adapter.addLessonIds(ids);
                emptyImage.setVisibility(View.GONE);
            }
        } else {
            emptyImage.setVisibility(View.VISIBLE);
        }
    }
}
