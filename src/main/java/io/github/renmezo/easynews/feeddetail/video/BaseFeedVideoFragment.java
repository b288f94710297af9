/*
 * Shows one video news item: the item's title and summary are rendered as styled HTML in two web
 * views, and a subclass supplies the thumbnail and video source through loadThumbnail, which hands
 * them to setupVideoPlayer. The item is read from the arguments in onAttach, before onCreateView
 * needs it. OrientationUtils exists only after setupVideoPlayer runs and stays disabled until the
 * player reports it is prepared. The flags videoPrepared and paused decide whether rotation
 * changes are passed on to the player. Lifecycle callbacks pause and resume the player, register
 * the fragment with ELer, show a banner ad, and release the player on destroy.
 */
package io.github.renmezo.easynews.feeddetail.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;
import io.github.renmezo.easynews.ui.view.RubyWebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * onCreateView calls loadThumbnail after the text is loaded, so subclasses can rely on feed,
 * context and every view except adContainer being set.
 */
abstract class BaseFeedVideoFragment extends Fragment {
  protected Context context;

  protected Toolbar toolbar;

  protected ImageButton popupMenuButton;

  protected RubyWebView titleWebView;

  private RubyWebView summaryWebView;

  private StandardGSYVideoPlayer videoPlayer;

  /**
   * Null until setupVideoPlayer runs; the quit-fullscreen, lock and destroy paths check for null
   * before using it.
   */
  private OrientationUtils orientationUtils;

  /**
   * Set only by the onPrepared callback and never cleared. Together with paused it gates
   * onConfigurationChanged.
   */
  private boolean videoPrepared;

  private boolean paused;

  /**
   * Taken from the "feed" argument in onAttach; the remote subclass replaces it with the fetched
   * item.
   */
  protected FeedItem feed;

  private FrameLayout adContainer;

  /**
   * Pauses the current player, which may be the fullscreen window player, and unregisters from
   * ELer. Setting paused stops rotation changes from reaching the player while the fragment is in
   * the background.
   */
  @Override public void onPause() {
    videoPlayer.getCurrentPlayer().onVideoPause();
    paused = true;
    ELer.getInstance().setCurrentFragment(null);
    super.onPause();
  }

  /**
   * Undoes onPause. The banner ad is requested after super.onResume, by which time onCreateView
   * has assigned adContainer.
   */
  @Override public void onResume() {
    videoPlayer.getCurrentPlayer().onVideoResume(false);
    paused = false;
    ELer.getInstance().setCurrentFragment(this);
    super.onResume();

    AdLoader.showBannerAd(context, adContainer);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // handle the back key
    view.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // In landscape the back press is consumed by clicking the fullscreen button, so the
            // first back press leaves fullscreen instead of closing the screen.
            if (orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
              videoPlayer.getFullscreenButton().performClick();
              return true;
            }
            // Drops the player callbacks before the screen is left, so onPrepared and
            // onQuitFullscreen no longer touch orientationUtils. Returning false lets the back
            // press continue.
            videoPlayer.setVideoAllCallBack(null);
            return false;
          }
          return false;
        }
        return false;
      }
    });
  }

  public OrientationUtils getOrientationUtils() {
    return orientationUtils;
  }

  /**
   * Each text is wrapped in a minimal page with a width=device-width viewport, parsed with Jsoup,
   * and then styled by paragraph id. Title and summary are inserted as markup, so any tags inside
   * them are kept.
   */
  void loadFeedText() {
    Document htmlDoc =
        Jsoup.parse("<html><meta name=\"viewport\"" + "content=\"width=device-width\" />" + "<body>"
            + "<p id=\"title\">" + feed.getTitle() + "</p>" + "</body></html>");

    Element titleLine = htmlDoc.getElementById("title");
    // Night mode adds a light text colour; the summary also switches to a darker background.
    boolean isNightMode = UiUtils.isNightMode();

    // set rich text content for title
    if (isNightMode) {
      titleLine.attr("style", "font-size:128%; color:#d8d8d8; font-weight:bold");
    } else {
      titleLine.attr("style", "font-size:128%; font-weight:bold");
    }
    titleLine.attr("width", "100%");
    titleWebView.loadHtml(htmlDoc.toString(), () -> {

    });

    // set rich text content for summary
    Document summaryDoc =
        Jsoup.parse("<html><meta name=\"viewport\"" + "content=\"width=device-width\" />" + "<body>"
            + "<p id=\"summary\">" + feed.getSummary() + "</p>" + "</body></html>");
    Element summaryLine = summaryDoc.getElementById("summary");
    if (isNightMode) {
      summaryLine.attr("style",
          "font-size:92%; background-color:#595959; color:#d8d8d8; padding:4px 4px");
    } else {
      summaryLine.attr("style",
          "font-size:92%; background-color:#f2f2f2; color:#737373; padding:4px 4px");
    }

    summaryWebView.loadHtml(summaryDoc.toString(), () -> {

    });
  }

  /**
   * Makes the layout's toolbar the action bar with an up arrow. Nothing happens when the fragment
   * has no activity.
   */
  void setupToolbar() {
    // setup toolbar
    AppCompatActivity activity = (AppCompatActivity) getActivity();

    if (activity != null) {
      activity.setSupportActionBar(toolbar);
      if (activity.getSupportActionBar() != null) {
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }
  }

  /**
   * Implementations build the thumbnail ImageView and pass it to setupVideoPlayer together with a
   * video source.
   */
  abstract void loadThumbnail();

  /**
   * @param imageView view holding the thumbnail of the video
   */
  void setupVideoPlayer(ImageView imageView, String videoSource) {
    // The player is made visible only here, so if loadThumbnail never calls this method the player
    // keeps its layout visibility. The cast below requires the host to be a FeedDetailActivity.
    videoPlayer.setVisibility(View.VISIBLE);

    // hide title and back button
    videoPlayer.getTitleTextView().setVisibility(View.GONE);
    videoPlayer.getBackButton().setVisibility(View.GONE);

    //init video orientation
    orientationUtils = new OrientationUtils((FeedDetailActivity) context, videoPlayer);

    // disable auto rotation until the video is prepared
    orientationUtils.setEnable(false);

    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // build applies these options to videoPlayer. The fullscreen click listener is set afterwards,
    // so from then on it is the one the button uses.
    GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
    gsyVideoOption.setThumbImageView(imageView)
        .setIsTouchWiget(true)
        .setLockLand(false)
        .setAutoFullWithSize(true)
        .setShowFullAnimation(false)
        .setNeedLockFull(true)
        .setUrl(videoSource)
        .setCacheWithPlay(false)
        .setVideoTitle(feed.getTitle())
        .setNeedShowWifiTip(false)
        .setCacheWithPlay(true)
        .setVideoAllCallBack(new GSYSampleCallBack() {
          // When fullscreen ends, backToProtVideo puts the screen orientation back.
          @Override public void onQuitFullscreen(String url, Object... objects) {
            super.onQuitFullscreen(url, objects);
            if (orientationUtils != null) {
              orientationUtils.backToProtVideo();
            }
          }

          @Override public void onPrepared(String url, Object... objects) {
            super.onPrepared(url, objects);

            // enable orientation utils only when video has been prepared
            orientationUtils.setEnable(true);
            videoPrepared = true;
          }
        })
        .setLockClickListener(new LockClickListener() {
          // Locking the player turns off orientation tracking and unlocking turns it back on. For
          // example, lock=true gives setEnable(false).
          @Override public void onClick(View view, boolean lock) {
            if (orientationUtils != null) {
              //need to lock status
              orientationUtils.setEnable(!lock);
            }
          }
        })
        .build(videoPlayer);

    //全屏按键 设置旋转
    videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
      // resolveByClick runs first, then the player opens its own fullscreen window.
      @Override public void onClick(View v) {
        orientationUtils.resolveByClick();
        //第一个true是否需要隐藏actionbar，第二个true是否需要隐藏statusbar
        videoPlayer.startWindowFullscreen(context, true, true);
      }
    });
  }

  /**
   * Requires arguments built by newInstance: without them getArguments returns null and this line
   * throws.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;

    Bundle bundle = getArguments();
    feed = bundle.getParcelable("feed");
  }

  /**
   * A rotation that happens before the video is prepared, or while paused, only reaches super and
   * is never passed to the player.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (videoPrepared && !paused) {
      videoPlayer.onConfigurationChanged((FeedDetailActivity) context, newConfig, orientationUtils,
          true, true);
    }
  }

  /**
   * Views are looked up before loadFeedText and loadThumbnail because both use titleWebView,
   * summaryWebView, videoPlayer and popupMenuButton.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_feed_video, container, false);

    // setup toolbar
    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    popupMenuButton = (ImageButton) view.findViewById(R.id.popupMenu);
    setupToolbar();

    //init views
    titleWebView = (RubyWebView) view.findViewById(R.id.feed_title);
    summaryWebView = (RubyWebView) view.findViewById(R.id.feed_summary);
    videoPlayer = (StandardGSYVideoPlayer) view.findViewById(R.id.video_player);

    loadFeedText();
    loadThumbnail();

    adContainer = (FrameLayout) view.findViewById(R.id.fl_adplaceholder);
    return view;
  }

  /**
   * Releases the current player and the orientation listener; each is skipped if it was never
   * created.
   */
  @Override public void onDestroy() {
    if (videoPlayer != null) {
      videoPlayer.getCurrentPlayer().release();
    }

    if (orientationUtils != null) {
      orientationUtils.releaseListener();
    }
    super.onDestroy();
  }
}
