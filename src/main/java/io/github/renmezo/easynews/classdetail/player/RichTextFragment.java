/*
 * Renders a lesson's text page: an optional video player, then title, summary and body HTML, each
 * in its own RubyWebView. setupContent runs from onCreateView once the views are found. It
 * assembles each page with Jsoup, injecting inline styles that switch with night mode. The video
 * player's OrientationUtils stays disabled until the video is prepared. Configuration changes
 * reach the player only after that and while the fragment is not paused. onDestroy tears down the
 * web views, the player and the orientation listener.
 */
package io.github.renmezo.easynews.classdetail.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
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

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class RichTextFragment extends Fragment {
    public static final String TAG = RichTextFragment.class.getSimpleName();
    private ClassItem lesson;
    private RubyWebView contentWebView;
    private RubyWebView titleWebView;
    private RubyWebView summaryWebView;
    private Context context;
    private StandardGSYVideoPlayer videoPlayer;
    private OrientationUtils orientationUtils;
    private boolean videoStarted;
    private boolean paused;
    private FrameLayout adPlaceholder;

    private void setupContent() {
        // The video setup runs only for lessons with video; otherwise the player view keeps
        // whatever visibility the layout gives it.
        if (lesson != null && lesson.hasVideo()) {
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.getTitleTextView().setVisibility(View.GONE);
            videoPlayer.getBackButton().setVisibility(View.GONE);

            // Releases the listener of any earlier instance before replacing it, so two
            // orientation listeners are not left active.
            if (orientationUtils != null) {
                orientationUtils.releaseListener();
            }
            orientationUtils = new OrientationUtils((ClassDetailActivity) context, videoPlayer);
            // Rotation is held off until onPrepared enables it, so turning the device before the
            // video loads does not go fullscreen.
            orientationUtils.setEnable(false);

            ImageView thumbImg = new ImageView(context);
            thumbImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Lessons without a cover URL get the logo drawable as their thumbnail.
            if (!lesson.getCoverUrl().isEmpty()) {
                RequestCreator request = Picasso.get().load(lesson.getCoverUrl());
                request.placeholder(R.drawable.eler_logo_flag);
                request.fit();
                request.centerCrop();
                request.into(thumbImg);
            } else {
                RequestCreator request = Picasso.get().load(R.drawable.eler_logo_flag);
                request.fit();
                request.centerCrop();
                request.into(thumbImg);
            }
            new GSYVideoOptionBuilder()
                    .setThumbImageView(thumbImg)
                    .setIsTouchWiget(true)
                    .setLockLand(false)
                    .setAutoFullWithSize(true)
                    .setShowFullAnimation(false)
                    .setNeedLockFull(true)
                    .setUrl(lesson.getVideoUrl())
                    .setCacheWithPlay(false)
                    .setVideoTitle(lesson.getTitle())
                    .setNeedShowWifiTip(false)
                    .setCacheWithPlay(true)
                    .setVideoAllCallBack(new GSYSampleCallBack() {
                        @Override
                        public void onQuitFullscreen(String url, Object... objects) {
                            super.onQuitFullscreen(url, objects);
                            if (orientationUtils != null) {
                                orientationUtils.backToProtVideo();
                            }
                        }

                        @Override
                        public void onPrepared(String url, Object... objects) {
                            super.onPrepared(url, objects);
                            orientationUtils.setEnable(true);
                            videoStarted = true;
                        }
                    }).setLockClickListener(new LockClickListener() {
                @Override
                public void onClick(View view, boolean lock) {
                    if (orientationUtils != null) {
                        // Locking the player disables rotation handling, and unlocking enables it
                        // again.
                        orientationUtils.setEnable(!lock);
                    }
                }
            }).build(videoPlayer);

            videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Lets OrientationUtils handle the rotation before the player opens its window
                    // fullscreen.
                    orientationUtils.resolveByClick();
                    videoPlayer.startWindowFullscreen(context, true, true);
                }
            });
        }
        // The title text is concatenated into the markup unescaped, so any tags it contains are
        // parsed as HTML by Jsoup.
        org.jsoup.nodes.Document titleDocument = Jsoup.parse("<html><meta name=\"viewport\"content=\"width=device-width\" />" +
                "<body><p id=\"title\">" + lesson.getTitle() + "</p></body></html>");
        Element titleElement = titleDocument.getElementById("title");
        if (UiUtils.isNightMode()) {
            // Night mode adds a light text colour; day mode leaves the colour to the web view's
            // default.
            titleElement.attr("style", "font-size:128%; color:#d8d8d8; font-weight:bold");
        } else {
            titleElement.attr("style", "font-size:128%; font-weight:bold");
        }
        titleElement.attr("width", "100%");
        titleWebView.loadHtml(titleDocument.toString(), () -> {
        });

        org.jsoup.nodes.Document summaryDocument = Jsoup.parse("<html><meta name=\"viewport\"content=\"width=device-width\" />" +
                "<body><p id=\"summary\">" + lesson.getSummary() + "</p></body></html>");
        Element summaryElement = summaryDocument.getElementById("summary");
        if (UiUtils.isNightMode()) {
            summaryElement.attr("style", "font-size:92%; background-color:#595959; color:#d8d8d8; padding:4px 4px");
        } else {
            summaryElement.attr("style", "font-size:92%; background-color:#f2f2f2; color:#737373; padding:4px 4px");
        }
        summaryWebView.loadHtml(summaryDocument.toString(), () -> {
        });

        org.jsoup.nodes.Document contentDocument = Jsoup.parse("<html><meta name=\"viewport\"content=\"width=device-width\" />" +
                "<body>" + lesson.getContent() + "</body></html>");
        // The layout rules are put before any existing body style, so the content's own
        // declarations come later in the attribute and win where they conflict.
        contentDocument.body().attr("style", "width:100%; height:100%; margin:0px; padding:0px; text-align:justify; " + contentDocument.body().attr("style"));

        // Each image is stretched to the full width with an automatic height.
        for (Element image : contentDocument.getElementsByTag("img")) {
            image.attr("width", "100%");
            image.attr("height", "auto");
            image.attr("display", "inline");
        }

        ArrayList<org.jsoup.nodes.Element> audioElements = contentDocument.getElementsByTag("audio");

        if (audioElements.size() > 0) {
            // Autoplay without a tap is allowed only when the content has at least one audio
            // element.
            contentWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        for (Element elAudio : audioElements) {
            // Native controls are forced on every audio element, and the download option is
            // hidden.
            elAudio.attr("controls", true);
            elAudio.attr("controlsList", "nodownload");
        }

        //Check if theme is dark
        if (UiUtils.isNightMode()) {
            // The night colour is prepended to p, li and td styles, so any colour already set on
            // an element comes later in its style and still applies.
            for (Element elParagraph : contentDocument.getElementsByTag("p")) {
                elParagraph.attr("style", "color:#d8d8d8; " + elParagraph.attr("style"));
            }

            for (Element elParagraph : contentDocument.getElementsByTag("li")) {
                elParagraph.attr("style", "color:#d8d8d8; " + elParagraph.attr("style"));
            }

            for (Element elParagraph : contentDocument.getElementsByTag("td")) {
                elParagraph.attr("style", "color:#d8d8d8; " + elParagraph.attr("style"));
            }
        }

        contentWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                UiUtils.openUrl(context, url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Errors from opening the URL are only logged, and the click is still consumed.
                try {
                    UiUtils.openUrl(context, String.valueOf(request.getUrl()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        contentWebView.loadHtml(contentDocument.toString(), () -> {
        });
    }

    public static RichTextFragment newInstance(ClassItem lesson) {
        RichTextFragment fragment = new RichTextFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("class", lesson);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onPause() {
        // The video is paused before super.onPause, and the paused flag stops
        // onConfigurationChanged from touching the player while paused.
        videoPlayer.getCurrentPlayer().onVideoPause();
        paused = true;
        ELer.getInstance().setCurrentFragment(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        videoPlayer.getCurrentPlayer().onVideoResume(false);
        paused = false;
        ELer.getInstance().setCurrentFragment(this);
        super.onResume();
        AdLoader.showBannerAd(context, adPlaceholder);
    }

    /**
     * Returns null until a lesson with video has been set up.
     */
    public OrientationUtils getOrientationUtils() {
        return orientationUtils;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // With no arguments, lesson stays null; setupContent then skips the video but still reads
        // the lesson for the title.
        lesson = (getArguments() != null) ? (ClassItem) getArguments().getParcelable("class") : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarding waits until onPrepared has set videoStarted.
        if (videoStarted && !paused) {
            videoPlayer.onConfigurationChanged((ClassDetailActivity) context, newConfig, orientationUtils, true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_detail_rich_text, container, false);
        titleWebView = view.findViewById(R.id.class_title);
        summaryWebView = view.findViewById(R.id.class_summary);
        contentWebView = view.findViewById(R.id.class_content);
        videoPlayer = view.findViewById(R.id.video_player);
        adPlaceholder = view.findViewById(R.id.fl_adplaceholder);
        setupContent();
        return view;
    }

    @Override
    public void onDestroy() {
        // The web views are destroyed and nulled before the player and orientation listener are
        // released.
        contentWebView.destroy();
        contentWebView = null;
        titleWebView.destroy();
        titleWebView = null;
        summaryWebView.destroy();
        summaryWebView = null;
        if (videoPlayer != null) {
            videoPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        super.onDestroy();
    }
}
