/*
 * Plays a video in a bottom sheet that is expanded to full screen height, with a banner ad in a
 * placeholder. newInstance puts the title and URL into the arguments. onCreateView reads them,
 * inflates a themed layout and calls initPlayer, which configures the GSY player and starts
 * playback straight away. An OrientationUtils instance drives the fullscreen button and the
 * back-key handling. Lifecycle methods pause the video in onPause, reload the ad and key listener
 * in onResume, and release all GSY videos in onDestroy.
 */
package io.github.renmezo.easynews.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.UiUtils;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

public class VideoDialogFragment extends BottomSheetDialogFragment {

    private StandardGSYVideoPlayer videoPlayer;
    private FrameLayout adContainer;
    private String title;
    private Context context;
    private String url;
    private OrientationUtils orientationUtils;

    /**
     * Needs videoPlayer, url, title and context to be set already, so it runs only from
     * onCreateView, after the view lookup and argument reads.
     */
    private void initPlayer() {
        videoPlayer.setUp(url, true, title);

        //thumb image
        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setImageResource(R.drawable.eler_logo_flag);
        videoPlayer.setThumbImageView(thumb);

        //title
        videoPlayer.getTitleTextView().setVisibility(View.VISIBLE);

        //back button
        videoPlayer.getBackButton().setVisibility(View.VISIBLE);

        // orientationUtils is created only here. The fullscreen click listener and the back-key
        // listener in onResume both rely on it, so initPlayer must have run before either one
        // fires.
        orientationUtils = new OrientationUtils(getActivity(), videoPlayer);


        //full screen option
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientationUtils.resolveByClick();
            }
        });

        videoPlayer.setIsTouchWiget(true);
        //close function
        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Playback starts during view creation, before the sheet is shown and expanded.
        videoPlayer.startPlayLogic();
    }

    public static VideoDialogFragment newInstance(String title, String url) {
        VideoDialogFragment frag = new VideoDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onPause() {
        super.onPause();

        // This only pauses the video, so it can continue after onResume. Full release happens in
        // onDestroy.
        videoPlayer.onVideoPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The banner is requested again on every resume, into the container found in onCreateView.
        AdLoader.showBannerAd(getContext(), adContainer);

        // The dialog exists by onResume, so the key listener is set here. Setting it again on each
        // resume replaces the previous listener.
        this.requireDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // On a back key-down in landscape, this clicks the fullscreen button so
                // orientationUtils returns to portrait. In any other orientation it clears the
                // player's callbacks and dismisses the sheet. Key-up is consumed as well, so the
                // dialog's default back handling cannot also dismiss it.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {//监听返回键
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            videoPlayer.getFullscreenButton().performClick();
                            return true;
                        } else {
                            videoPlayer.setVideoAllCallBack(null);
                            dismiss();
                            return true;
                        }
                    } else
                        return true;

                }

                return false;
            }

        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog1;

            // design_bottom_sheet is the Material sheet container. Setting the peek height to the
            // full display height and the state to expanded makes the sheet open fully instead of
            // partway.
            FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cloning the inflater with the theme from UiUtils gives the layout that theme instead of
        // the dialog's own.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId());
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.bottom_sheet_video_player, container, false);
        videoPlayer = view.findViewById(R.id.video_player);
        // The arguments bundle exists only when the fragment was built with newInstance.
        Bundle bundle = getArguments();
        title = bundle.getString("title");
        url = bundle.getString("url");

        adContainer = view.findViewById(R.id.fl_adplaceholder);
        initPlayer();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This releases every GSY video, not only this player's. OrientationUtils may be null if
        // the view was never created.
        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null)
            orientationUtils.releaseListener();
    }
}
