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
import com.squareup.picasso.s;

import e.d.a.k.a;
import e.d.a.m.b;
import e.d.a.m.g_2;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.ads.AdLoader;
import io.github.renmezo.easynews.core.model.Lesson;
import io.github.renmezo.easynews.core.util.AppUtils;
import io.github.renmezo.easynews.ui.activity.ClassDetailActivity;
import io.github.renmezo.easynews.ui.view.RubyWebView;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class RichTextFragment extends Fragment {
    public static final String TAG = RichTextFragment.class.getSimpleName();
    private Lesson lesson;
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
        if (lesson != null && lesson.hasVideo()) {
            videoPlayer.setVisibility(View.VISIBLE);
            videoPlayer.getTitleTextView().setVisibility(View.GONE);
            videoPlayer.getBackButton().setVisibility(View.GONE);

            orientationUtils = new OrientationUtils((ClassDetailActivity) context, videoPlayer);
            orientationUtils.setEnable(false);

            ImageView thumbImg = new ImageView(context);
            thumbImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (!lesson.getThumbnailUrl().isEmpty()) {
                s request = Picasso.h().m(lesson.getThumbnailUrl());
                request.j(R.drawable.eler_logo_flag);
                request.d();
                request.a();
                request.f(thumbImg);
            } else {
                s request = Picasso.h().j(R.drawable.eler_logo_flag);
                request.d();
                request.a();
                request.f(thumbImg);
            }
            new a()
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
                    .setVideoAllCallBack(new b() {
                        @Override
                        public void i(String url, Object... objects) {
                            super.i(url, objects);
                            if (orientationUtils != null) {
                                orientationUtils.backToProtVideo();
                            }
                        }

                        @Override
                        public void l(String url, Object... objects) {
                            super.l(url, objects);
                            orientationUtils.setEnable(true);
                            videoStarted = true;
                        }
                    }).setLockClickListener(new g_2() {
                @Override
                public void a(View view, boolean lock) {
                    if (orientationUtils != null) {
                        orientationUtils.setEnable(!lock);
                    }
                }
            }).build(videoPlayer);

            videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    orientationUtils.resolveByClick();
                    videoPlayer.startWindowFullscreen(context, true, true);
                }
            });
        }
        org.jsoup.nodes.Document titleDocument = Jsoup.a("<html><meta name=\"viewport\"content=\"width=device-width\" />" +
                "<body><p id=\"title\">" + lesson.getTitle() + "</p></body></html>");
        Element titleElement = titleDocument.C0("title");
        if (AppUtils.isDarkTheme()) {
            titleElement.o0("style", "font-size:128%; color:#d8d8d8; font-weight:bold");
        } else {
            titleElement.o0("style", "font-size:128%; font-weight:bold");
        }
        titleElement.o0("width", "100%");
        titleWebView.loadHtml(titleDocument.toString(), () -> {
        });

        org.jsoup.nodes.Document summaryDocument = Jsoup.a("<html><meta name=\"viewport\"content=\"width=device-width\" />" +
                "<body><p id=\"summary\">" + lesson.getSummary() + "</p></body></html>");
        Element summaryElement = summaryDocument.C0("summary");
        if (AppUtils.isDarkTheme()) {
            summaryElement.o0("style", "font-size:92%; background-color:#595959; color:#d8d8d8; padding:4px 4px");
        } else {
            summaryElement.o0("style", "font-size:92%; background-color:#f2f2f2; color:#737373; padding:4px 4px");
        }
        summaryWebView.loadHtml(summaryDocument.toString(), () -> {
        });

        org.jsoup.nodes.Document contentDocument = Jsoup.a("<html><meta name=\"viewport\"content=\"width=device-width\" />" +
                "<body>" + lesson.getContent() + "</body></html>");
        contentDocument.h1().o0("width", "100%");
        contentDocument.h1().o0("height", "100%");
        contentDocument.h1().o0("margin", "0px");
        contentDocument.h1().o0("padding", "0px");
        contentDocument.h1().o0("text-align", "justify");

        for (Element image : contentDocument.E0("img")) {
            image.o0("width", "100%");
            image.o0("height", "auto");
            image.o0("display", "inline");
        }

        ArrayList<org.jsoup.nodes.Element> audioElements = contentDocument.E0("audio");

        if (audioElements.size() > 0) {
            contentWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        for (Element elAudio : audioElements) {
            elAudio.e("controls");
            elAudio.o0("controlsList", "nodownload");
        }

        //Check if theme is dark
        if (AppUtils.isDarkTheme()) {
            for (Element elParagraph : contentDocument.E0("p")) {
                elParagraph.o0("style", "color:#d8d8d8; " + elParagraph.e("style"));
            }

            for (Element elParagraph : contentDocument.E0("li")) {
                elParagraph.o0("style", "color:#d8d8d8; " + elParagraph.e("style"));
            }

            for (Element elParagraph : contentDocument.E0("td")) {
                elParagraph.o0("style", "color:#d8d8d8; " + elParagraph.e("style"));
            }
        }

        contentWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppUtils.openUrl(url, context);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    AppUtils.openUrl(String.valueOf(request.getUrl()), context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        contentWebView.loadHtml(contentDocument.toString(), () -> {
        });
    }

    public static RichTextFragment newInstance(Lesson lesson) {
        RichTextFragment fragment = new RichTextFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("class", lesson);
        fragment.y1(arg);
        return fragment;
    }

    @Override
    public void H0() {
        videoPlayer.getCurrentPlayer().onVideoPause();
        paused = true;
        ELer.getInstance().setCurrentFragment(null);
        super.H0();
    }

    @Override
    public void M0() {
        videoPlayer.getCurrentPlayer().onVideoResume(false);
        paused = false;
        ELer.getInstance().setCurrentFragment(this);
        super.M0();
        AdLoader.showAd(context, adPlaceholder);
    }

    public OrientationUtils getOrientationUtils() {
        return orientationUtils;
    }

    @Override
    public void o0(Context context) {
        super.o0(context);
        this.context = context;
        lesson = (y() != null) ? (Lesson) y().getParcelable("class") : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoStarted && !paused) {
            videoPlayer.onConfigurationChanged((ClassDetailActivity) context, newConfig, orientationUtils, true, true);
        }
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
    public void w0() {
        contentWebView.destroy();
        contentWebView = null;
        if (videoStarted) {
            videoPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        super.w0();
    }
}
