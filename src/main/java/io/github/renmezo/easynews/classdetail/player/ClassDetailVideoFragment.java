/*
 * Plays a class video with its title and summary, all taken from the ClassItem passed in the
 * argument bundle. setupPlayer builds the GSY player around a thumbnail loaded by Picasso, and
 * fills two RubyWebViews with HTML built by Jsoup. context and classItem are set in onAttach and
 * must exist before onCreateView calls setupPlayer. The player callbacks and the lifecycle
 * overrides set videoPrepared and paused, which decide whether configuration changes reach the
 * player. One OrientationUtils, created in setupPlayer, is shared by the callbacks, the
 * fullscreen button and the back-key listener, and the fragment registers itself with the ELer
 * singleton in onResume and removes itself in onPause.
 */
package io.github.renmezo.easynews.classdetail.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.lessonfavorite.ClassItem;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.ClassDetailActivity;
import io.github.renmezo.easynews.ui.view.RubyWebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ClassDetailVideoFragment extends Fragment {
    public static final String TAG = ClassDetailVideoFragment.class.getSimpleName();
    private RubyWebView summaryView;
    private StandardGSYVideoPlayer videoPlayer;
    private OrientationUtils orientationUtils;
    private FrameLayout adContainer;
    private RubyWebView titleView;
    private ClassItem classItem;
    private boolean videoPrepared;
    private boolean paused;
    private Context context;
    /**
     * Runs from onCreateView once titleView, summaryView and videoPlayer are bound. The host must
     * be a ClassDetailActivity, because OrientationUtils here and onConfigurationChanged both cast
     * context to that type.
     */
    private void setupPlayer() {

        videoPlayer.setVisibility(View.VISIBLE);

        videoPlayer.getTitleTextView().setVisibility(View.GONE);
        videoPlayer.getBackButton().setVisibility(View.GONE);

        orientationUtils = new OrientationUtils((ClassDetailActivity) context, videoPlayer);

        // Rotation stays off until the onPrepared callback below enables it, and that callback also
        // sets videoPrepared. Turning the device before then does not switch orientation.
        orientationUtils.setEnable(false);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The thumbnail URL must be non-null, because isEmpty is called on it. An empty URL skips
        // the URL request and loads only the logo drawable. The non-empty branch passes that same
        // drawable to placeholder.
        if (!classItem.getCoverUrl().isEmpty()) {

            RequestCreator requestCreator = Picasso.get().load(classItem.getCoverUrl());
            requestCreator.placeholder(R.drawable.eler_logo_flag);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into(imageView);

        } else {
            RequestCreator requestCreator = Picasso.get().load(R.drawable.eler_logo_flag);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into(imageView);
        }

        GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();

        gsyVideoOption
                .setThumbImageView(imageView)
                .setIsTouchWiget(true)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setUrl(classItem.getVideoUrl())
                .setCacheWithPlay(false)
                .setVideoTitle(classItem.getTitle())
                .setNeedShowWifiTip(false)
                .setCacheWithPlay(true)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        // orientationUtils is checked for null here; the onPrepared callback below
                        // calls it without a check.
                        if (orientationUtils != null) {
                            orientationUtils.backToProtVideo();
                        }
                    }

                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        // From this point rotation is enabled, and videoPrepared lets
                        // onConfigurationChanged act on the player.
                        orientationUtils.setEnable(true);
                        videoPrepared = true;
                    }
                })
                .setLockClickListener(new LockClickListener() {

                    @Override
                    public void onClick(View view, boolean isLock) {
                        // Locking the player turns orientation following off, and unlocking turns
                        // it back on.
                        if (orientationUtils != null) {
                            orientationUtils.setEnable(!isLock);
                        }
                    }
                }).build(videoPlayer);

        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The orientation is resolved before the player switches to window fullscreen, so
                // the two steps run in this order on every tap.
                orientationUtils.resolveByClick();
                videoPlayer.startWindowFullscreen(context, true, true);

            }
        });

        // The title sits in a paragraph with id title, so it can be looked up by id and given an
        // inline style before the page is serialized. The dark theme adds a light text colour, and
        // both themes use bold text at 128%.
        Document titleDoc = Jsoup.parse("<html><meta name=\"viewport\"content=\"width=device-width\" /><body><p id=\"title\">"
                + classItem.getTitle() + "</p></body></html>");
        Element titleElement = titleDoc.getElementById("title");


        if (UiUtils.isNightMode()) {
            titleElement.attr("style", "font-size:128%; color:#d8d8d8; font-weight:bold");
        } else {
            titleElement.attr("style", "font-size:128%; font-weight:bold");
        }
        titleElement.attr("width","100%");

        // The completion callback is empty, so nothing waits for the title page to finish loading.
        titleView.loadHtml(titleDoc.toString(), () -> {

        });


        // Built the same way as the title, with id summary. The dark theme uses a darker grey box
        // with light text, and the light theme uses a pale box with grey text, both at 92% with
        // 4px padding.
        Document summaryDoc = Jsoup.parse("<html><meta name=\"viewport\"content=\"width=device-width\" /><body><p id=\"summary\">"
                + classItem.getSummary() + "</p></body></html>");
        Element summaryElement = summaryDoc.getElementById("summary");

        if (UiUtils.isNightMode()) {
            summaryElement.attr("style", "font-size:92%; background-color:#595959; color:#d8d8d8; padding:4px 4px");
        } else {
            summaryElement.attr("style", "font-size:92%; background-color:#f2f2f2; color:#737373; padding:4px 4px");
        }

        summaryView.loadHtml(summaryDoc.toString(), () -> {

        });
    }

    /**
     * The item is stored under the key class. onAttach reads it back under that same key, so the
     * two keys must stay in step.
     */
    public static ClassDetailVideoFragment newInstance(ClassItem classItem) {
        ClassDetailVideoFragment fragment = new ClassDetailVideoFragment();
        Bundle args = new Bundle();
        args.putParcelable("class", classItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        // Pauses the current player and records paused, so onConfigurationChanged ignores rotation
        // while paused. It also clears the fragment registered with ELer.
        videoPlayer.getCurrentPlayer().onVideoPause();
        paused = true;
        ELer.getInstance().setCurrentFragment(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Undoes onPause: it resumes the current player, clears paused and registers this fragment
        // with ELer. It then shows a banner ad in adContainer, which onCreateView has already
        // found.
        videoPlayer.getCurrentPlayer().onVideoResume(false);
        paused = false;
        ELer.getInstance().setCurrentFragment(this);
        super.onResume();
        AdLoader.showBannerAd(context, adContainer);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the back key is consumed. Non-down events return true at once, so the handling runs
        // once per press. Screen type 0 triggers the fullscreen button's click; any other type
        // clears the player's callback. Every back event returns true, and all other keys return
        // false.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                        return true;
                    if (orientationUtils.getScreenType() == 0) {
                        videoPlayer.getFullscreenButton().performClick();
                        return true;
                    }

                    videoPlayer.setVideoAllCallBack(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the shared OrientationUtils, which stays null until setupPlayer has run.
     */
    public OrientationUtils getOrientationUtils() {
        return orientationUtils;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // classItem has to be read here, before onCreateView, because setupPlayer dereferences it.
        classItem = getArguments().getParcelable("class");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a prepared, unpaused video follows the new configuration. Rotating while the video
        // loads, or while paused, leaves the player untouched.
        if (videoPrepared && !paused) {
            videoPlayer.onConfigurationChanged((ClassDetailActivity) context, newConfig, orientationUtils, true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_class_detail_video, container, false);
        titleView = v.findViewById(R.id.class_title);
        summaryView = v.findViewById(R.id.class_summary);
        videoPlayer =  v.findViewById(R.id.video_player);
        // setupPlayer needs the three views found above. adContainer is looked up afterwards and
        // is only used from onResume.
        setupPlayer();
        adContainer = v.findViewById(R.id.fl_adplaceholder);
        return v;
    }

    @Override
    public void onDestroy() {
        // The player is released whenever it exists, prepared or still loading. The orientation
        // listener is released whenever OrientationUtils exists.
        if (videoPlayer != null)
            videoPlayer.getCurrentPlayer().release();
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        super.onDestroy();
    }
}
