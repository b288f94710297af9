/*
 * Shows one feed item, read from the "feed" fragment argument, as a title, summary and article in
 * RubyWebViews, with an optional video player, a banner ad and audio playback through a media
 * controller. onCreateView binds the views and then runs setupToolbar, loadFeedHeader and the
 * subclass's setupFeedData in that order; subclasses also supply refreshContent and
 * isAudioAvailable. The furigana and syntax toolbar toggles first ask a server for marked-up HTML.
 * FuriganaResultHandler and SyntaxResultHandler then write the result into this class's package
 * fields, so later toggles reload from that cache instead of asking again. Taps in the web views
 * go through setLinkClient or setMetadataClient: meta.data links open metadata dialogs and other
 * links open outside. onAttach builds the audio controller, onStart connects it and onDestroy
 * disconnects it.
 */
package io.github.renmezo.easynews.feed.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.f.feed.FeedHelper;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.f.feed.MetadataEntry;
import io.github.renmezo.easynews.f.feed.SyntaxAnalyzer;
import io.github.renmezo.easynews.furigana2.FuriganaRequester;
import io.github.renmezo.easynews.dictionary.HtmlCleaner;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.feedsheet.MetadataDialog;
import io.github.renmezo.easynews.syntax.ArticleMetadataDialog;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.ui.activity.ChannelDetailActivity;
import io.github.renmezo.easynews.ui.activity.FeedDetailActivity;
import io.github.renmezo.easynews.ui.view.RubyWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public abstract class BaseFeedFragment extends Fragment {

    /**
     * Whether furigana is currently on; onAttach sets it true for one fixed channel id, and
     * FuriganaResultHandler sets it too.
     */
    boolean furiganaShown = false;
    /**
     * Becomes true once FuriganaResultHandler has stored the three HTML strings below; from then
     * on turning furigana on reloads these instead of sending a new request.
     */
    boolean furiganaCached = false;
    String cachedTitleHtml = "";
    String cachedSummaryHtml = "";
    String cachedContentHtml = "";

    /**
     * Set by SyntaxResultHandler once the analyzed HTML and the three metadata maps are stored, so
     * turning analysis on again skips the server call.
     */
    boolean syntaxCached = false;
    boolean syntaxShown = false;
    String analyzedTitleHtml = "";
    String analyzedSummaryHtml = "";
    String analyzedContentHtml = "";
    /**
     * Each map goes from a link's query string to the HtmlCleaner shown in ArticleMetadataDialog;
     * SyntaxResultHandler replaces the whole map rather than filling it.
     */
    Map<String, HtmlCleaner> titleMetadata = new HashMap<>();
    Map<String, HtmlCleaner> summaryMetadata = new HashMap<>();
    Map<String, HtmlCleaner> contentMetadata = new HashMap<>();

    /**
     * Taken from the "feed" argument in onAttach; most methods dereference it without a check.
     */
    FeedItem feed;
    /**
     * The host activity, stored in onAttach; several methods cast it to FeedDetailActivity, so the
     * fragment has to be hosted there.
     */
    protected Context context;

    protected Toolbar toolbar;
    ImageButton furiganaToggle;
    private ImageButton translatorToggle;
    ImageButton syntaxToggle;
    ImageButton popupMenuButton;
    protected SpinKitView loadingView;

    protected RubyWebView titleView;
    private CircleImageView channelLogo;
    TextView infoView;
    private RubyWebView summaryView;
    private StandardGSYVideoPlayer videoPlayer;

    ImageView feedImageView;
    RubyWebView contentView;
    FloatingActionButton fab;

    private FrameLayout adPlaceholder;
    private OrientationUtils orientationUtils;
    /**
     * Set once the video player reports onPrepared; together with paused it decides whether a
     * rotation is passed on to the player.
     */
    private boolean videoReady;
    private boolean paused;

    /**
     * Created in onAttach with a MediaCallback; it is connected in onStart and disconnected in
     * onDestroy.
     */
    protected AudioPlayerController audioPlayer;

    /**
     * Opens the dialog only for a non-empty tag with at least one data string; for example, an
     * entry with tag "n" and no data is ignored silently.
     */
    private void showMetadataDialog(String tag, String[] data) {
        if (!tag.isEmpty() && data != null && data.length > 0) {
            MetadataDialog dialog = MetadataDialog.newInstance(tag, data);
            dialog.show(getActivity().getSupportFragmentManager(), "MetadataDialogFragment");
        }
    }

    /**
     * The cast means the dialog can only be opened while the fragment sits in a
     * FeedDetailActivity.
     */
    private void showArticleMetadata(HtmlCleaner syntax) {
        ArticleMetadataDialog newFragment = ArticleMetadataDialog.newInstance(syntax);
        newFragment.show(
                ((FeedDetailActivity) context).getSupportFragmentManager(), ArticleMetadataDialog.TAG);
    }

    /**
     * Puts each button the feed lists back to its default icon and makes it visible; click
     * handlers call this first and then set the icon for the new state. If both furigana buttons
     * are listed, the later one in the array decides the icon.
     */
    private void updateToolbarIcons() {
        for (int i = 0; i < feed.getButtons().length; i++) {
            String button = feed.getButtons()[i];
            switch (button) {
                case "add_furigana":
                    furiganaToggle.setImageResource(R.drawable.ic_add_furigana);
                    furiganaToggle.setVisibility(View.VISIBLE);
                    break;
                case "hide_furigana":
                    furiganaToggle.setImageResource(R.drawable.ic_remove_furigana);
                    furiganaToggle.setVisibility(View.VISIBLE);
                    break;
                case "syntax_analyze":
                    syntaxToggle.setImageResource(R.drawable.ic_analyze);
                    syntaxToggle.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    final void loadSummary(String html) {
        // The link client is installed in the load callback, so taps in the summary go through
        // setLinkClient once the page has loaded.
        summaryView.loadHtml(FeedHelper.styleSummaryCard(html), () -> setLinkClient(summaryView));
    }

    final void loadContentWithMetadata(String html, Map<String, HtmlCleaner> metadata) {
        // SyntaxAnalyzer wraps the HTML first; after loading, taps are resolved against the given
        // map rather than metadataById.
        contentView.loadHtml(SyntaxAnalyzer.analyzeContent(html), () -> setMetadataClient(contentView, metadata));
    }

    final void loadSummaryWithMetadata(String html, Map<String, HtmlCleaner> metadata) {
        summaryView.loadHtml(SyntaxAnalyzer.analyzeSummary(html), () -> setMetadataClient(summaryView, metadata));
    }

    final void loadTitleWithMetadata(String html, Map<String, HtmlCleaner> metadata) {
        titleView.loadHtml(SyntaxAnalyzer.analyzeTitle(html), () -> setMetadataClient(titleView, metadata));
    }

    /**
     * Unlike the other loaders, this one installs no WebViewClient after loading.
     */
    final void loadTitle(String html) {
        titleView.loadHtml(FeedHelper.styleTitleLarge(html), () -> {
        });
    }

    private void setMetadataClient(RubyWebView wv, Map<String, HtmlCleaner> metadata) {
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the query is used here; the host and path are ignored.
                Uri intentUri = request.getUrl();
                if (intentUri.getQuery() != null) {
                    String ID = intentUri.getQuery();
                    if (!ID.isEmpty() && metadata.containsKey(ID)) {
                        HtmlCleaner syntax = metadata.get(ID);
                        showArticleMetadata(syntax);
                    }
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("meta.data".equals(uri.getHost())) {
                    if (metadata != null) {
                        String ID = uri.getQuery();
                        if (ID != null && !ID.isEmpty() && metadata.containsKey(ID)) {
                            HtmlCleaner syntax = metadata.get(ID);
                            showArticleMetadata(syntax);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Filled by parseMetadata and read only by setLinkClient, for the fixed channel id.
     */
    private Map<String, MetadataEntry> metadataById = new HashMap<>();

    abstract void setupFeedData();

    /**
     * Clears the current-fragment entry in ELer, pauses the video and the content WebView, and
     * sets paused so that rotations are not turned into fullscreen while the fragment is in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        ELer.getInstance().setCurrentFragment(null);
        videoPlayer.getCurrentPlayer().onVideoPause();
        paused = true;
        contentView.onPause();
    }

    /**
     * Expects a JSON array of objects with optional "id", "tag" and "data" (an array of strings);
     * a missing key falls back to "", "" or an empty array. For example,
     * [{"id":"3","tag":"n","data":["a","b"]}] maps "3" to tag "n" with data [a, b]. A repeated id
     * overwrites the earlier entry. On malformed JSON the stack trace is printed, and entries
     * parsed before the failure stay in the map, because the map is cleared first.
     */
    void parseMetadata(String json) {
        metadataById.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String id = "";
                String tag = "";
                String[] data = {};
                if (object.has("id")) {
                    id = object.getString("id");
                }
                if (object.has("tag")) {
                    tag = object.getString("tag");
                }
                if (object.has("data")) {
                    if (object.has("data")) {
                        JSONArray arr = object.getJSONArray("data");
                        data = new String[arr.length()];
                        for (int j = 0; j < arr.length(); j++) {
                            data[j] = arr.getString(j);
                        }
                    }
                }
                MetadataEntry entry = new MetadataEntry(id, tag, data);
                metadataById.put(entry.getId(), entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the title, the channel logo (placeholder, fit, centerCrop) and the summary; tapping
     * the logo opens ChannelDetailActivity with the feed's channel id as "channel_id".
     */
    void loadFeedHeader() {
        this.loadTitle(feed.getTitle());

        RequestCreator request = Picasso.get().load(feed.getChannelLogoUrl());
        request.placeholder(R.drawable.placeholder);
        request.fit();
        request.centerCrop();
        request.into(channelLogo);
        channelLogo.setOnClickListener(view -> {
            Intent intent = new Intent(context, ChannelDetailActivity.class);
            intent.putExtra("channel_id", feed.getChannelId());
            context.startActivity(intent);
        });

        // if summary contains text, show summary view
        if (feed != null && !Jsoup.parse(feed.getSummary()).body().text().isEmpty()) {
            // Jsoup's text() drops the markup and trims whitespace, so a summary such as "<p>
            // </p>" or a lone image counts as empty and the view is hidden.
            summaryView.setVisibility(View.VISIBLE);
            loadSummary(feed.getSummary());
        } else {
            summaryView.setVisibility(View.GONE);
        }
    }

    /**
     * Registers this fragment with ELer, resumes the video, clears paused, shows a banner ad in
     * the placeholder each time and resumes the content WebView.
     */
    @Override
    public void onResume() {
        super.onResume();
        ELer.getInstance().setCurrentFragment(this);
        videoPlayer.getCurrentPlayer().onVideoResume(false);
        paused = false;
        AdLoader.showBannerAd(context, adPlaceholder);
        contentView.onResume();
    }

    /**
     * Redraws the header and then the subclass content from the feed's own data; the toggles use
     * it to leave furigana or syntax mode.
     */
    void reloadContent() {
        loadFeedHeader();
        refreshContent();
    }

    abstract void refreshContent();

    @Override
    public void onStart() {
        // Paired with disconnect in onDestroy, not in onStop.
        super.onStart();
        audioPlayer.connect();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadContentPlain(String html) {
        // JavaScript is enabled and the link client installed only after the page has loaded,
        // inside the load callback.
        contentView.loadHtml(FeedHelper.styleArticleHtml(html), () -> {
            contentView.getSettings().setJavaScriptEnabled(true);
            setLinkClient(contentView);
        });
    }

    /**
     * Does nothing if the fragment has no activity; otherwise the host must be an
     * AppCompatActivity, because of the cast, and gets an up arrow.
     */
    void setupToolbar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Wires one click handler for each button named in the feed; names other than these four are
     * skipped.
     */
    void setupToolbarButtons() {
        // config toolbar buttons
        for (int i = 0; i < feed.getButtons().length; i++) {
            String button = feed.getButtons()[i];

            switch (button) {
                case "translate": {
                    translatorToggle.setVisibility(View.VISIBLE);
                    translatorToggle.setOnClickListener(v -> {
                        UiUtils.showTranslator(context);
                    });
                    break;
                }
                case "add_furigana": {
                    updateToolbarIcons();
                    furiganaToggle.setOnClickListener(view -> {
                        updateToolbarIcons();
                        // In add_furigana mode, "shown" means ruby was added; the first turn-on
                        // goes to the server and later turn-ons reuse the cache.
                        if (!furiganaShown) {
                            if (furiganaCached) {
                                loadTitle(cachedTitleHtml);
                                loadSummary(cachedSummaryHtml);
                                loadContentPlain(cachedContentHtml);
                                furiganaShown = true;
                                furiganaToggle.setImageResource(R.drawable.ic_remove_furigana);
                            } else {
                                // 如果金币够, 请求
                                if (CoinUtils.canTranslate(requireContext())) {
                                    loadingView.setVisibility(View.VISIBLE);
                                    // The feed's original title, summary and content are sent; the
                                    // handler hides loadingView again on both success and error.
                                    FuriganaRequester.requestNewsFurigana(context, feed.getTitle(), feed.getSummary(), feed.getContent(), new FuriganaResultHandler(BaseFeedFragment.this));
                                } else {
                                    // 弹窗提示金币不够
                                    String cost = context.getString(R.string.furigana_cost);
                                    String msg = context.getString(R.string.eler_coin_not_enough, cost);
                                    UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                                }
                            }

                        } else {
                            furiganaShown = false;
                            furiganaToggle.setImageResource(R.drawable.ic_add_furigana);
                            // Turning furigana off reloads the feed's own text rather than
                            // stripping the cached HTML.
                            reloadContent();
                        }
                    });
                    break;
                }
                case "hide_furigana": {
                    updateToolbarIcons();
                    furiganaToggle.setOnClickListener(view -> {
                        updateToolbarIcons();
                        // In hide_furigana mode the feed's text already carries ruby, so "shown"
                        // means the original text and turning it off strips the ruby tags locally,
                        // with no request.
                        if (!furiganaShown) {
                            furiganaShown = true;
                            furiganaToggle.setImageResource(R.drawable.ic_remove_furigana);
                            reloadContent();
                        } else {
                            // show the texts with ruby tags stripped
                            furiganaShown = false;
                            furiganaToggle.setImageResource(R.drawable.ic_add_furigana);
                            String plainTitle = FeedHelper.stripRubyTags(feed.getTitle());
                            String plainSummary = FeedHelper.stripRubyTags(feed.getSummary());
                            String plainContent = FeedHelper.stripRubyTags(feed.getContent());
                            loadTitle(plainTitle);
                            loadSummary(plainSummary);
                            loadContentPlain(plainContent);
                        }
                    });
                    break;
                }
                case "syntax_analyze": {
                    updateToolbarIcons();
                    syntaxToggle.setOnClickListener(view -> {
                        updateToolbarIcons();
                        // Turning analysis off reloads the plain feed content; the cached analysis
                        // stays for the next turn-on.
                        if (syntaxShown) {
                            // hide syntax analysis
                            syntaxShown = false;
                            syntaxToggle.setImageResource(R.drawable.ic_analyze);
                            reloadContent();
                        } else {
                            // already cached
                            if (syntaxCached) {
                                syntaxShown = true;
                                syntaxToggle.setImageResource(R.drawable.ic_analyze_filled);
                                loadTitleWithMetadata(analyzedTitleHtml, titleMetadata);
                                loadSummaryWithMetadata(analyzedSummaryHtml, summaryMetadata);
                                loadContentWithMetadata(analyzedContentHtml, contentMetadata);
                            } else {
                                if (CoinUtils.canTranslate(requireContext())) {
                                    loadingView.setVisibility(View.VISIBLE);
                                    // Ruby tags are stripped before the text is sent for analysis,
                                    // so the analyzed HTML has no furigana.
                                    SyntaxAnalyzer.analyze(context,
                                            FeedHelper.stripRubyTags(feed.getTitle()),
                                            FeedHelper.stripRubyTags(feed.getSummary()),
                                            FeedHelper.stripRubyTags(feed.getContent()),
                                            new SyntaxResultHandler(BaseFeedFragment.this));
                                } else {
                                    // 弹窗提示金币不够
                                    String cost = context.getString(R.string.syntax_analysis_cost);
                                    String msg = context.getString(R.string.eler_coin_not_enough, cost);
                                    UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Does nothing until the media controller is connected. A new one-item playlist is built only
     * when no track is loaded or the loaded track's CUSTOM_METADATA_KEY_AUDIO_PATH differs from
     * articleUrl. Either way the player sheet is shown, so tapping again for the same article just
     * reopens the sheet.
     */
    protected void playAudioItem(String audioName, String feedId, String audioUrl, String
            articleUrl) {
        if (audioPlayer.isConnected()) {
            if (audioPlayer.getMediaController().getMetadata() == null || !audioPlayer
                    .getMediaController().getMetadata().getString("CUSTOM_METADATA_KEY_AUDIO_PATH")
                    .equals(articleUrl)) {
                ArrayList<AudioItem> clickedInfoList = new ArrayList<>();
                AudioItem clickedInfo = new AudioItem(audioName, feedId, feed.getTitle(), audioUrl, articleUrl);
                clickedInfoList.add(clickedInfo);
                PlaybackManager.setPlaylist(context, clickedInfoList, 3);
                // Playback starts with the media id "0" in the playlist just set.
                audioPlayer.getMediaController().getTransportControls().playFromMediaId("0", null);
            }
            //show audio player sheet
            FeedPlayerSheet.newInstance().show(((FeedDetailActivity) context).getSupportFragmentManager(), FeedPlayerSheet.TAG);
        }
    }

    abstract boolean isAudioAvailable();

    /**
     * Makes the player visible and uses imageView as its thumbnail. Automatic rotation stays off
     * until onPrepared enables it, so turning the device before the video is ready has no effect.
     */
    void playVideo(ImageView imageView, String url) {
        videoPlayer.setVisibility(View.VISIBLE);
        // Hide the title and back view
        videoPlayer.getTitleTextView().setVisibility(View.GONE);
        videoPlayer.getBackButton().setVisibility(View.GONE);

        //外部辅助的旋转
        orientationUtils = new OrientationUtils(((FeedDetailActivity) (context)), videoPlayer);
        //不自动屏幕旋转
        orientationUtils.setEnable(false);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
        gsyVideoOption.setThumbImageView(imageView)
                .setIsTouchWiget(true)
                .setLockLand(false)
                .setAutoFullWithSize(true)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setUrl(url)
                .setCacheWithPlay(false)
                .setVideoTitle(feed.getTitle())
                .setNeedShowWifiTip(false)
                .setCacheWithPlay(true)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        if (orientationUtils != null) {
                            // Leaving fullscreen returns the screen to portrait through the same
                            // OrientationUtils.
                            orientationUtils.backToProtVideo();
                        }
                    }

                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        // From here on, rotations reach the player, and onConfigurationChanged
                        // also requires videoReady.
                        orientationUtils.setEnable(true);
                        videoReady = true;
                    }
                }).setLockClickListener((view, lock) -> {
            // Locking the player turns rotation handling off, and unlocking turns it back on.
            if (orientationUtils != null) {
                //配合下方的onConfigurationChanged
                orientationUtils.setEnable(!lock);
            }
        }).build(videoPlayer);

        //设置全屏按键功能
        videoPlayer.getFullscreenButton().setOnClickListener(view -> {
            // The orientation change is applied before the player opens its fullscreen window.
            orientationUtils.resolveByClick();
            videoPlayer.startWindowFullscreen(context, true, true);
        });
    }

    /**
     * Stops the transport only when the subclass reports that audio is available.
     */
    public void stopAudioPlayback() {
        if (isAudioAvailable())
            audioPlayer.getMediaController().getTransportControls().stop();
    }

    /**
     * Stores the host, reads the feed from the "feed" argument, turns furigana on for one fixed
     * channel id and creates the audio controller. The controller is not connected until onStart.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (getArguments() != null) {
            feed = getArguments().getParcelable("feed");
        } else {
            feed = null;
        }
        if (feed.getChannelId().equals("X47gn4hbSdO1oLjDElG5ozZ61RLC")) {
            furiganaShown = true;
        }
        audioPlayer = new AudioPlayerController(context, AudioPlayerService.class, new MediaCallback());
    }

    /**
     * The hooks are empty here; onSessionDestroyed passes a null state on, so an override of
     * onPlaybackStateChanged also sees the end of the session.
     */
    protected class MediaCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }
    }

    /**
     * Passes the rotation to the player, which may go fullscreen, but only after the video is
     * prepared and while the fragment is not paused.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //如果旋转了就全屏
        if (videoReady && !paused) {
            videoPlayer.onConfigurationChanged((FeedDetailActivity) context, newConfig, orientationUtils, true, true);
        }
    }

    /**
     * Both overrides return true, so links never load inside the WebView itself. With the
     * WebResourceRequest version, for the fixed channel id any URL with a query is read as
     * metadata: the query is split on "-" and the second part is the ID, so "word-17" looks up
     * "17". For other channels, a meta.data URL with a query does nothing. Every other URL is
     * opened through UiUtils.openUrl.
     */
    protected void setLinkClient(RubyWebView wv) {
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (url.getQuery() != null && (feed.getChannelId().equals("X47gn4hbSdO1oLjDElG5ozZ61RLC") || "meta.data".equals(url.getHost()))) {
                    if (feed.getChannelId().equals("X47gn4hbSdO1oLjDElG5ozZ61RLC")) {
                        String[] parts = url.getQuery().split("-");
                        String ID = parts.length > 1 ? parts[1] : "";
                        if (!ID.isEmpty() && metadataById.containsKey(ID)) {
                            MetadataEntry entry = metadataById.get(ID);
                            showMetadataDialog(entry.getTag(), entry.getData());
                        }
                    }
                } else {
                    if (!url.toString().isEmpty()) {
                        UiUtils.openUrl(context, url.toString());
                    }
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Unlike the request version, this one takes the whole query as the ID, with no
                // split on "-", and only for host meta.data; for example, "?17" looks up "17".
                Uri uri = Uri.parse(url);
                if ("meta.data".equals(uri.getHost()) && metadataById != null) {
                    // for this type, metaData is an ID
                    if (feed.getChannelId().equals("X47gn4hbSdO1oLjDElG5ozZ61RLC")) {
                        String ID = uri.getQuery();
                        if (ID != null && !ID.isEmpty() && metadataById.containsKey(ID)) {
                            MetadataEntry entry = metadataById.get(ID);
                            showMetadataDialog(entry.getTag(), entry.getData());
                        }
                    }
                } else {
                    if (!url.isEmpty()) {
                        UiUtils.openUrl(context, url);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Stays null until playVideo has run.
     */
    public OrientationUtils getOrientationUtils() {
        return orientationUtils;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // The views are bound before setupToolbar, loadFeedHeader and setupFeedData run, because
        // all three use them.
        View v = inflater.inflate(R.layout.fragment_feed, container, false);

        toolbar = v.findViewById(R.id.toolbar);
        furiganaToggle = v.findViewById(R.id.furigana_toggle);
        translatorToggle = v.findViewById(R.id.translator);
        syntaxToggle = v.findViewById(R.id.syntax_analyze_toggle);
        popupMenuButton = v.findViewById(R.id.popupMenu);

        loadingView = v.findViewById(R.id.spin_kit);

        titleView = v.findViewById(R.id.feed_title);
        channelLogo = v.findViewById(R.id.channel_logo);
        infoView = v.findViewById(R.id.info);
        summaryView = v.findViewById(R.id.feed_summary);
        contentView = v.findViewById(R.id.feed_content);
        videoPlayer = v.findViewById(R.id.video_player);
        feedImageView = v.findViewById(R.id.feed_image);

        fab = v.findViewById(R.id.fab);
        adPlaceholder = v.findViewById(R.id.fl_adplaceholder);

        setupToolbar();
        loadFeedHeader();
        setupFeedData();

        return v;
    }

    /**
     * Releases the player and the orientation listener, stops audio if the subclass has any, and
     * disconnects the controller before the superclass call.
     */
    @Override
    public void onDestroy() {
        if (videoPlayer != null) {
            videoPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        if (isAudioAvailable()) {
            stopAudioPlayback();
        }
        audioPlayer.disconnect();
        super.onDestroy();
    }
}
