/*
 * Shows one Lesson in a full-height bottom sheet: title, description, level, category chips, a
 * favorites toggle, a banner ad and a paged list of its classes. onAttach reads the lesson and
 * builds the player controller, onCreateView binds the views, and onViewCreated builds the adapter
 * around that player. onResume loads the first page into that adapter, so it relies on
 * onViewCreated having run. Later pages come from the scroll listener through LessonsPageCallback,
 * which shares lessons, hasMore and the package-private views with this class.
 */
package io.github.renmezo.easynews.lessonsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.lessonfavorite.ClassItem;
import io.github.renmezo.easynews.lessonfavorite.FavoriteStore;
import io.github.renmezo.easynews.lessonfavorite.Lesson;
import io.github.renmezo.easynews.lessonfavorite.LessonFavorite;
import io.github.renmezo.easynews.lessonfavorite.LessonRepository;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.adapter.ClassListAdapter;

import java.util.ArrayList;
import java.util.List;

public class LessonClassesSheet extends BottomSheetDialogFragment {

    /**
     * Kept INVISIBLE until a load returns at least one class; package-private so
     * LessonsPageCallback can reveal it.
     */
    MaterialCardView descContainer;
    private TextView descText;
    private Chip levelChip;
    /**
     * Package-private so the favorite callbacks can swap its icon after a successful add or
     * remove.
     */
    Chip favoritesChip;
    private ChipGroup categoryGroup;
    private RecyclerView classesList;
    /**
     * Classes loaded so far; the last item's key and index are the cursor for the next page.
     */
    List<ClassItem> lessons = new ArrayList<>();
    private Lesson lesson;
    ClassListAdapter adapter;
    MaterialCardView loadingCard;
    ImageView emptyImage;
    /**
     * True when the server reports more pages; cleared before each page request so the scroll
     * listener cannot start a second one while one is pending.
     */
    boolean hasMore;
    private Context context;
    private NestedScrollView scrollView;
    private AudioPlayerController player;
    private FrameLayout adContainer;

    /**
     * Asks for the first page with an empty key and index 0, and replaces lessons with the result
     * rather than appending, so calling it again restarts the list.
     */
    private void loadLessons() {
        loadingCard.setVisibility(View.VISIBLE);
        LessonRepository.loadClasses(context, lesson.getId(), "",
                0, new LessonRepository.MoreLessonsCallback() {
                    @Override
                    public void onLessonsLoaded(boolean hasMore, List<ClassItem> lessons) {
                        loadingCard.setVisibility(View.GONE);
                        LessonClassesSheet.this.hasMore = hasMore;
                        LessonClassesSheet.this.lessons = lessons;
                        // An empty first page shows the empty image and leaves the description
                        // hidden.
                        if (LessonClassesSheet.this.lessons.isEmpty()) {
                            emptyImage.setVisibility(View.VISIBLE);
                        } else {
                            emptyImage.setVisibility(View.GONE);

                            descContainer.setVisibility(View.VISIBLE);
                            adapter.setClasses(LessonClassesSheet.this.lessons);
                        }
                    }
                });
    }


    /**
     * Stores the lesson in the arguments under the "lesson" key, the key onAttach reads it back
     * from.
     */
    public static LessonClassesSheet newInstance(Lesson lesson) {
        LessonClassesSheet sheet = new LessonClassesSheet();
        Bundle args = new Bundle();
        args.putParcelable("lesson", lesson);
        sheet.setArguments(args);
        return sheet;
    }

    /**
     * Loads the first page and puts a banner ad into adContainer, both of which must already be
     * bound.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadLessons();
        AdLoader.showBannerAd(context, adContainer);
    }

    /**
     * Connects the player controller built in onAttach; onStop disconnects it, so the two calls
     * stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        player.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        player.disconnect();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Nested scrolling is turned off, leaving paging to the NestedScrollView listener set in
        // onCreateView.
        classesList.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        classesList.setLayoutManager(linearLayoutManager);
        classesList.setHasFixedSize(true);
        // The adapter receives the lesson's free flag and image name and the shared player controller;
        // loadLessons and LessonsPageCallback later hand it the classes.
        adapter = new ClassListAdapter(context,
                lesson.isFree(), lesson.getImageName(), player);
        classesList.setAdapter(adapter);


    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog d = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // When shown, the sheet's behavior is passed the device's full screen height in pixels and
        // STATE_EXPANDED.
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
        // Reads the lesson from the "lesson" key written by newInstance; onCreateView and the
        // favorite logic depend on it being set here.
        lesson = getArguments().getParcelable("lesson");
        player = new AudioPlayerController(context, AudioPlayerService.class,
                new ControllerCallback());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UiUtils.isNightMode()) {
            setStyle(STYLE_NORMAL, R.style.DarkTheme);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                   @Nullable Bundle savedInstanceState) {
        // Inflating through a clone of the inflater wrapped in UiUtils' theme applies that theme
        // to this layout without changing the caller's inflater.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.getActivity(),
                UiUtils.getThemeResourceId());
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        // Inflate the layout to use as dialog or embedded fragment
        View view = localInflater.inflate(R.layout.bottom_sheet_classes_list, container, false);

        emptyImage = view.findViewById(R.id.list_is_empty);
        loadingCard = view.findViewById(R.id.preparing_pb);

        classesList = view.findViewById(R.id.recyclerview);

        ImageButton closeB = view.findViewById(R.id.close);
        closeB.setOnClickListener(v -> dismiss());

        TextView lessonTitle = view.findViewById(R.id.lesson_title);
        lessonTitle.setText(lesson.getTitle());

        descContainer = view.findViewById(R.id.lesson_desc_container);
        descContainer.setVisibility(View.INVISIBLE);
        descText = view.findViewById(R.id.lesson_desc);
        descText.setText(lesson.getDescription());

        levelChip = view.findViewById(R.id.level);
        levelChip.setText(lesson.getLevel());

        favoritesChip = view.findViewById(R.id.favorites_toggle);

        // The added icon is shown up front only for a logged-in user whose FavoriteStore already
        // holds this lesson id; otherwise the layout's default icon stays.
        if (ELer.getInstance().loggedIn) {
            if(FavoriteStore.isFavorite(context, lesson.getId())) {
                favoritesChip.setChipIconResource(R.drawable.ic_list_added_holo_dark);
            }
        }
        // Each tap checks FavoriteStore again to choose add or remove; the icon changes only when
        // the callback reports success, and logged-out users get a login toast instead.
        favoritesChip.setOnClickListener(v -> {
         if (ELer.getInstance().loggedIn) {
             if (!FavoriteStore.isFavorite(context, lesson.getId())) {
                 LessonFavorite.favoriteLesson(context,
                         lesson.getId(), new FavoriteAddedCallback(LessonClassesSheet.this));
             } else {
                 LessonFavorite.disfavorLesson(context,
                         lesson.getId(), new FavoriteRemovedCallback(LessonClassesSheet.this));
             }
         } else {
             Toast.makeText(context, context.getString(R.string.please_login),
                     Toast.LENGTH_SHORT).show();
         }
        });
        categoryGroup = view.findViewById(R.id.categories);
        String[] cate = lesson.getCategories();
        // Blank category strings are skipped; every other category becomes a chip from the
        // default_chip drawable with a random background color.
        for (int i = 0; i < cate.length; i++) {
            if (!cate[i].isEmpty()) {
                Chip chip = new Chip(context);
                chip.setChipDrawable(ChipDrawable.createFromResource(context, R.xml.default_chip));
                chip.setChipBackgroundColor(context
                        .getResources()
                        .getColorStateList(UiUtils.randomKeepColor()));
                chip.setText(cate[i]);
                categoryGroup.addView(chip);
            }
        }

        scrollView = view.findViewById(R.id.nestedScrollView);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            //scrolled to end
            if (v.getChildAt(v.getChildCount() - 1) != null) {
                // The bottom counts as reached when scrollY is at least the last child's height
                // minus the view height while scrolling down: with a 3000 px child and a 1200 px
                // view, that is scrollY >= 1800.
                if (scrollY >= (v.getChildAt(v.getChildCount() - 1)
                        .getMeasuredHeight() - v.getMeasuredHeight())
                        && scrollY > oldScrollY
                        && hasMore) {
                    // Cleared before the request so later scroll events skip it until
                    // LessonsPageCallback stores the server's answer.
                    hasMore = false;
                    // The last loaded class's key and index serve as the cursor for the next page.
                    LessonRepository.loadClasses(context, lesson.getId(),
                            lessons.get(lessons.size() - 1).getKey(),
                            lessons.get(lessons.size() - 1).getIndex(),
                            new LessonsPageCallback(LessonClassesSheet.this));
                }
            }
        });

        adContainer = view.findViewById(R.id.fl_adplaceholder);
        return view;
    }

    /**
     * Passed to the player controller; it reacts to no playback or metadata change, and
     * onSessionDestroyed() only forwards null to the empty state handler.
     */
    private class ControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {

        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {

        }
    }
}
