/*
 * Shows one podcast's details in a bottom sheet expanded to full height: image, title, author,
 * language, description, a category chip per category, the favorites count, and chips for
 * favoriting and for opening the player. newInstance puts the podcast and its favorite flag into
 * the arguments, but stores the hosting PodcastFragment and the change listener only as fields.
 * The favorites chip sends a favorite or disfavor request through PodcastApi. SubscribeCallback or
 * UnsubscribeCallback then updates subscribed and the podcast's count, calls updateUi and notifies
 * changeListener.
 */
package io.github.renmezo.easynews.podcast.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.podcast.PodcastApi;
import io.github.renmezo.easynews.podcast.Podcast;
import io.github.renmezo.easynews.preferences.NetworkUtils;

public class PodcastIntroFragment extends BottomSheetDialogFragment {

    /**
     * This can be null. Both callbacks check it before calling.
     */
    IntroChangeListener changeListener;
    Podcast podcast;
    /**
     * Starts from the in_favorites argument, and only the two callbacks change it after a
     * successful request.
     */
    boolean subscribed;
    Context context;
    private PodcastFragment podcastsFragment;
    private TextView countText;
    private Chip favoritesChip;
    private Chip playlistChip;

    public static PodcastIntroFragment newInstance(Podcast podcast, boolean inFavorites,
                                                   PodcastFragment fragment,
                                                   IntroChangeListener listener) {
        PodcastIntroFragment podcastFragment = new PodcastIntroFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("podcast_intro", podcast);
        bundle.putBoolean("in_favorites", inFavorites);
        podcastFragment.setArguments(bundle);
        podcastFragment.podcastsFragment = fragment;
        podcastFragment.changeListener = listener;
        return podcastFragment;
    }

    /**
     * Reads countText and favoritesChip, so it works only after onCreateView has assigned them. It
     * is called once there and again by each callback. The icon shows the added state while
     * subscribed is true.
     */
    final void updateUi() {
        String favoritesText = Integer.toString(podcast.getFavorites());
        countText.setText(favoritesText);
        if (subscribed) {
            favoritesChip.setChipIconResource(R.drawable.ic_list_added_holo_dark);
        } else {
            favoritesChip.setChipIconResource(R.drawable.ic_list_add_holo_dark);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog1;

            FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            // Peek height equal to the display height, plus the expanded state, makes the sheet
            // open fully.
            behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);

            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater localInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater is cloned with the theme from UiUtils so the layout uses that theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId());
        LayoutInflater inflater = localInflater.cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.bottom_sheet_podcast_intro_detail, container, false);
        podcast = getArguments().getParcelable("podcast_intro");
        subscribed = getArguments().getBoolean("in_favorites");

        ((ImageButton) view.findViewById(R.id.close)).setOnClickListener(view1 -> dismiss());

        ImageView imageView = view.findViewById(R.id.image);
        // A random color from UiUtils fills the image background while Picasso loads.
        imageView.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));

        // fit defers the load until the view has a size, and centerCrop then fills that size by
        // cropping.
        RequestCreator creator = Picasso.get().load(podcast.getImageUrl());
        creator.fit();
        creator.centerCrop();
        creator.into(imageView);

        countText = view.findViewById(R.id.favorites);

        favoritesChip = view.findViewById(R.id.favorites_toggle);

        // The count and icon are drawn once before any click, from the argument values.
        updateUi();

        favoritesChip.setOnClickListener(view1 -> {
            // Favoriting is requested only when CoinUtils.canTranslate allows it; otherwise the
            // click does nothing. Removing a favorite is always requested. Both requests send the
            // session id from NetworkUtils and the podcast URL.
            if (!subscribed) {
                if (CoinUtils.canTranslate(context)) {
                    PodcastApi.favorite(context,
                            NetworkUtils.getSessionId(context),
                            podcast.getUrl(),
                            new SubscribeCallback(this));
                }

            } else {
                PodcastApi.disfavor(context,
                        NetworkUtils.getSessionId(context),
                        podcast.getUrl(), new UnsubscribeCallback(this));
            }
        });

        playlistChip = view.findViewById(R.id.play_list);
        playlistChip.setOnClickListener(view1 -> {
            // If no PodcastFragment was passed in, the fragment currently in the activity's
            // content container is used, but only when it is a PodcastFragment.
            if (podcastsFragment == null && getActivity() != null && getActivity()
                    .getSupportFragmentManager().findFragmentById(R.id.content) instanceof PodcastFragment) {
                podcastsFragment = (PodcastFragment) getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.content);
            }
            // The sheet is dismissed first. showPodcast then rebuilds the pager's player page with
            // this podcast and switches to it.
            dismiss();
            if (podcastsFragment != null) {
                podcastsFragment.showPodcast(podcast);
            }
        });

        ((TextView) view.findViewById(R.id.title)).setText(podcast.getTitle());

        // Author and language are set only when non-empty, so the layout's own text remains
        // otherwise. The formatted string is parsed as HTML so its markup is rendered.
        if (!podcast.getAuthor().isEmpty()) {
            ((TextView) view.findViewById(R.id.author)).setText(Html.fromHtml(context
                    .getString(R.string.author, podcast.getAuthor())));
        }

        if (!podcast.getLanguage().isEmpty()) {
            ((TextView) view.findViewById(R.id.language)).setText(Html.fromHtml(context
                    .getString(R.string.language, podcast.getLanguage())));
        }

        ((TextView) view.findViewById(R.id.description)).setText(podcast.getDescription());

        ChipGroup tags = view.findViewById(R.id.categories);

        // Each category gets a new chip styled from default_chip with its own random background.
        // An empty category array adds no chips.
        for (int i = 0; i < podcast.getCategories().length; i++) {
            Chip chip = new Chip(context);
            chip.setChipDrawable(ChipDrawable.createFromResource(context, R.xml.default_chip));
            chip.setChipBackgroundColor(context.getResources().getColorStateList(UiUtils.randomKeepColor()));
            chip.setText(podcast.getCategories()[i]);
            tags.addView(chip);
        }

        return view;
    }

    public interface IntroChangeListener {
        void onChanged();
    }
}
