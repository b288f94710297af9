/*
 * Shows one news article, picked by `position` from a list passed in the arguments, and plays its
 * audio. The host activity must implement SimpleAudioPlayerListener; onAttach stores it, onCreate
 * reads the arguments, onCreateView binds views, and onActivityCreated wires listeners and starts
 * loading. loadContent sends two Volley requests: one for the article HTML, rendered in a
 * RubyWebView, and one for reikai entries that back the dialog opened by "dict" links. The fab
 * steps through playState 0 (idle), 1 (preparing) and 2 (playing), and AudioRunnable repeats on
 * `handler` to move the fab's progress ring.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.yang_li.sydridgm.floatactionbuttonwithcircle.FabButtonWithRing;

import io.github.renmezo.easynews.EasyNews;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.EasyNewsItem;
import io.github.renmezo.easynews.core.model.ReikaiUnion;
import io.github.renmezo.easynews.core.net.EasyNewsContentRequest;
import io.github.renmezo.easynews.core.net.NetworkState;
import io.github.renmezo.easynews.core.net.ReikaiRequest;
import io.github.renmezo.easynews.ui.activity.EasyNewsDetailActivity;
import io.github.renmezo.easynews.ui.anim.NewsDetailAnimation;
import io.github.renmezo.easynews.ui.layout.RubyWebView;
import io.github.renmezo.easynews.utils.DownloadServiceHelper;
import io.github.renmezo.easynews.utils.NHKUrls;
import io.github.renmezo.easynews.utils.NHKUtils;
import io.github.renmezo.easynews.utils.interfaces.SimpleAudioPlayerListener;
import io.github.renmezo.easynews.utils.receivers.DownloadResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also registered on the AppBarLayout in onActivityCreated, so scrolling the collapsing toolbar
 * fades the title container and the toolbar title in and out.
 */
public class EasyNewsDetailWithoutImageFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {


    ImageButton translationTrigger;
    TextView toolbarTitle;
    FabButtonWithRing fab;
    CollapsingToolbarLayout collapsingToolbar;
    Toolbar toolbar;
    RubyWebView newsContentView;
    RubyWebView titleView;

    AppBarLayout appBarLayout;
    RelativeLayout titleContainer;

    //values
    Context context;
    /**
     * Index into newsItems for the article this page shows; read from the arguments in onCreate,
     * and -1 if the key is missing.
     */
    int position;
    List<EasyNewsItem> newsItems;

    public static final String REIKAI_HYOUKI = "reikai_hyouki";
    public static final String REIKAI_DEFS = "reikai_defs";

    /**
     * Bound to the thread that builds the fragment; AudioRunnable ticks are posted to it and
     * removed from it.
     */
    Handler handler = new Handler();

    //based on the following fields to determine if the news has loaded the reikai data
    boolean reikaiLoaded;
    /**
     * Set to the reikai response on success, and cleared with reikaiLoaded on failure;
     * displayReikaiDialog reads both.
     */
    List<ReikaiUnion> reikaiUnions;
    //putting this here would make sure every instance has it's own cache
    private ReikaiHelper reikaiHelper = new ReikaiHelper();

    /**
     * Finds a ReikaiUnion by id in the list given to setUnionList. The first hit for an id stores
     * its list index in `cache`, so a later lookup of the same id skips the scan. Misses are not
     * cached, so each miss scans the whole list again.
     */
    private class ReikaiHelper {
        private Map<String, Integer> cache = new HashMap<>();
        private List<ReikaiUnion> reikaiunionlist;
        ReikaiUnion find(String s) {
            if (cache.get(s) == null) {
                for (int i = 0; i < reikaiunionlist.size(); i++) {
                    if ((s).equals(reikaiunionlist.get(i).id)) {
                        cache.put(s, i);
                        return reikaiunionlist.get(i);
                    }
                }
                return null;
            } else {
                return reikaiunionlist.get(cache.get(s));
            }
        }
        void setUnionList(List<ReikaiUnion> reikaiUnionList) {
            this.reikaiunionlist = reikaiUnionList;
        }
    }

    /**
     * If the reikai data has arrived, the union whose id equals the query fills the dialog
     * arguments, and an unknown id returns without showing anything. If the data has not arrived,
     * the dialog is shown with no arguments set.
     */
    private void displayReikaiDialog(String query) {
        ReikaiDialogFragment reikaiDialogFragment = new ReikaiDialogFragment();

        Bundle bundle = new Bundle();
        if (reikaiLoaded && reikaiUnions != null) {
            reikaiHelper.setUnionList(reikaiUnions);
            ReikaiUnion u = reikaiHelper.find(query);
            if (u == null) {
                return;
            }
            bundle.putString(REIKAI_HYOUKI, u.hyouki);
            bundle.putStringArrayList(REIKAI_DEFS, u.defs);
            reikaiDialogFragment.setArguments(bundle);
        }
        reikaiDialogFragment.show(
                getActivity().getSupportFragmentManager(), "ReikaiDialogFragment");
    }

    DownloadResultReceiver downloadResultReceiver;

    /**
     * Called from onCreateView before anything else touches the views; every listener in
     * setupListeners depends on these fields.
     */
    protected void bindViews(View rootView) {
        titleContainer = (RelativeLayout) rootView.findViewById(R.id.title_container);
        titleView = (RubyWebView) rootView.findViewById(R.id.title);

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);

        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        // Turning off the collapsing title leaves toolbarTitle as the only title, so
        // onOffsetChanged can fade it on its own.
        collapsingToolbar.setTitleEnabled(false);
        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        newsContentView = (RubyWebView) rootView.findViewById(R.id.news_content);

        popupMenuButton = (ImageButton) rootView.findViewById(R.id.popupMenu);

        fab = (FabButtonWithRing) rootView.findViewById(R.id.fab);
        translationTrigger = (ImageButton) rootView.findViewById(R.id.translation_trigger);

    }

    /**
     * Each run reads the player position and moves the fab ring, then posts itself again 50 ms
     * later. Example: duration 120000 and position 30000 give 25. The cancelled flag ends the loop
     * even if a run has already been queued.
     */
    protected class AudioRunnable implements Runnable {
        protected boolean cancelled = false;

        protected void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {

            if (!cancelled) {

                //update state
                playbackPosition = audioPlayerListener.getCurrentPosition();

                float percentage = ((float) playbackPosition / (float) duration) * 100;
                //update fab
                fab.setProgress(percentage);

                // Reposting stops when the ratio passes 100. It also stops when duration is 0,
                // because the float ratio is then infinite or NaN and the comparison is false.
                if (percentage <= 100)
                    handler.postDelayed(this, 50);
            }

        }
    }

    AudioRunnable audioRunnable;
    int playbackPosition;
    int duration;

    /**
     * Only builds a fresh runnable after cancelling the old one; nothing is posted here. startPlay
     * or restorePlayProgress posts it later.
     */
    protected void startProgressUpdates() {
        if (audioRunnable != null)
            stopProgressUpdates();

        audioRunnable = new AudioRunnable();
    }

    int playState;

    private static final String TAG = "EasyNewsDetailWithoutImageFragment";

    protected void stopProgressUpdates() {
        if (audioRunnable != null) {
            audioRunnable.cancel();
            //also drop a run that is still waiting in the handler
            handler.removeCallbacks(audioRunnable);
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads send "dict" links to the reikai dialog: the
     * WebResourceRequest version runs on Lollipop and later, the String version on older releases.
     * Any other URL returns false and loads in the WebView as usual.
     */
    protected void setupListeners() {
        newsContentView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean handled = false;
                Uri uri = request.getUrl();
                if (uri.getScheme().equalsIgnoreCase("dict")) {
                    String query = uri.getQuery();
                    displayReikaiDialog(query);
                    handled = true;
                }
                return handled;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (url.startsWith("dict")) {
                    // The text after the first "?" becomes the lookup id; for example "dict:?123"
                    // gives "123".
                    displayReikaiDialog(url.split("\\?")[1]);
                    handled = true;
                }
                return handled;
            }
        });
        translationTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayTranslationDialogFragment();
            }
        });

        popupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu is built on each tap, anchored to the button; items act on
                // newsItems.get(position).
                PopupMenu popupMenu = new PopupMenu(context, v);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.easy_news_detail_popup_menu, popupMenu.getMenu());
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        boolean handled;
                        switch (itemId) {
                            case R.id.menu_share:
                                NHKUtils.shareNews(context, newsItems.get(position).title,
                                        NHKUrls.getNewsUrl(newsItems.get(position).id));
                                handled = true;
                                break;

                            case R.id.menu_openinbrowser:
                                NHKUtils.openInBrowser(context,
                                        NHKUrls.getNewsUrl(newsItems.get(position).id));
                                handled = true;
                                break;

                            case R.id.menu_refresh:
                                loadContent();
                                handled = true;
                                break;

                            case R.id.menu_download_news:
                                // A fresh receiver is created before the download starts so the
                                // helper gets one that reports results as toasts; the same happens
                                // for the audio download.
                                setupDownloadResultReceiver();
                                if (NetworkState.isOnline(context)) {
                                    new DownloadServiceHelper(context,
                                            newsItems.get(position),
                                            downloadResultReceiver).startDownloadNews();
                                } else {
                                    Toast.makeText(context, "No network connection available.",
                                            Toast.LENGTH_LONG).show();
                                }
                                handled = true;
                                break;
                            case R.id.menu_download_audio:
                                //start download audio
                                setupDownloadResultReceiver();
                                if (NetworkState.isOnline(context)) {
                                    new DownloadServiceHelper(context,
                                            newsItems.get(position), downloadResultReceiver).startDownloadAudio();
                                } else {
                                    Toast.makeText(context, "No network connection available.",
                                            Toast.LENGTH_LONG).show();
                                }
                                handled = true;
                                break;
                            default:
                                handled = false;
                        }
                        return handled;
                    }
                });
            }
        });

        // Starts idle, which matches the headset icon. Each fab tap then advances the state as
        // handled below.
        playState = 0;

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 starts preparation, 1 cancels it and goes back to idle, 2 stops playback.
                // Entering state 2 is left to startPlay.
                if (playState == 0) {
                    prepareAudio();
                    if (PlayerFragment.isPlaying) {
                        // Clears the shared static flag so onStop no longer treats the player as
                        // owned by PlayerFragment.
                        PlayerFragment.isPlaying = false; //disable player fragment
                    }
                } else if (playState == 1) {
                    endPrepareToIdle();
                } else if (playState == 2) {
                    stopPlay();
                }
            }
        });
    }

    /**
     * If audio is still playing, for example when this page is shown again, this rebuilds the
     * runnable, moves the ring at once and restarts the ticks. It uses the duration saved by the
     * last startPlay.
     */
    public void restorePlayProgress() {
        if (audioPlayerListener.isPlaying()) {
            startProgressUpdates();
            playbackPosition = audioPlayerListener.getCurrentPosition();
            float percentage = ((float) playbackPosition / (float) duration) * 100;
            //update fab
            fab.setProgress(percentage);

            handler.postDelayed(audioRunnable, 50);

        }
    }

    /**
     * Stops the audio, restores the headset icon and idle state, and cancels any queued progress
     * tick.
     */
    public void stopPlay() {
        audioPlayerListener.stop();
        fab.stopAnimation();
        fab.setImageResource(R.drawable.ic_headset);
        playState = 0;
        stopProgressUpdates();

    }

    /**
     * Needs the runnable created by prepareAudio. Duration is read after play() so the progress
     * ratio has a denominator before the first tick.
     */
    public void startPlay() {
        fab.showProgress(true);
        fab.setProgress(0);

        fab.setImageResource(R.drawable.ic_stop);

        audioPlayerListener.play();
        duration = audioPlayerListener.getDuration();
        //update fab progress;

        handler.postDelayed(audioRunnable, 50);
        playState = 2;
    }

    /**
     * Sets state 1 and starts preparing the article's voiceUri on the music stream. The fab shows
     * an indeterminate thin ring and a plus icon turned 45 degrees, so a second tap cancels.
     * startProgressUpdates leaves a runnable ready for startPlay.
     */
    protected void prepareAudio() {

        preparing = true;


        audioPlayerListener.initAudioPlayer(AudioManager.STREAM_MUSIC);
        audioPlayerListener.prepare(newsItems.get(position).voiceUri);

        //set up the fab
        fab.setIndeterminate(true);
        fab.setRingWidthRatio(0.1f);

        fab.showProgress(true);

        fab.setImageResource(R.drawable.ic_add);
        fab.rotate45Clockwise();

        startProgressUpdates();
        playState = 1;
    }

    /**
     * Sets the title views right away, then queues the content and reikai requests. Both share the
     * tag "EasyNewsDetailWithoutImageFragment" plus position, for example "...3" for position 3,
     * so one content error cancels both. The menu's refresh item calls this again.
     */
    protected void loadContent() {
        final EasyNewsItem currentNews = newsItems.get(position);
        final String url = NHKUrls.getNewsUrl(currentNews.id);
        final String reikaiAPI = NHKUrls.getReikaiUrl(currentNews.id);
        toolbarTitle.setText(currentNews.title);
        NewsDetailAnimation.startAlphaAnimation(toolbarTitle, 0, View.INVISIBLE);
        titleView.setDetailTitle(newsItems.get(position).titleWithRuby);

        EasyNewsContentRequest request = new EasyNewsContentRequest(
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                newsContentView.setDetailContent(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error callbacks can arrive after the fragment is detached; getString needs an
                // attached fragment.
                if (getActivity() != null && isAdded()) {
                    newsContentView.setDetailContent(
                            getString(R.string.error_loading_news) + ": " + error.getMessage());
                    newsContentView.setTextSize(16);
                    EasyNews.getInstance().cancelAll(
                            "EasyNewsDetailWithoutImageFragment"+position);
                }
            }
        });
        ReikaiRequest reikaiRequest = new ReikaiRequest(
                reikaiAPI, new Response.Listener<List<ReikaiUnion>>() {
            @Override
            public void onResponse(List<ReikaiUnion> response) {
                // Once these two fields are set, displayReikaiDialog can fill its arguments.
                reikaiLoaded = true;
                reikaiUnions = response;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    reikaiLoaded = false;
                    reikaiUnions = null;
                }
            }
        });
        request.setTag(
                "EasyNewsDetailWithoutImageFragment"+position);
        reikaiRequest.setTag(
                "EasyNewsDetailWithoutImageFragment"+position);

        EasyNews.getInstance().add(request);
        EasyNews.getInstance().add(reikaiRequest);
    }

    /**
     * Called in onActivityCreated only when this page's position matches the activity's current
     * position, so only that page's toolbar becomes the action bar.
     */
    public void setActionBar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    boolean toolbarTitleVisible = false;
    boolean titleVisible = true;


    /**
     * An instance method; it ignores the receiver and returns a new fragment whose arguments
     * onCreate reads back under "position" and "news_items".
     */
    public EasyNewsDetailWithoutImageFragment newInstance(ArrayList<EasyNewsItem> items, int position) {
        EasyNewsDetailWithoutImageFragment fragment = new EasyNewsDetailWithoutImageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelableArrayList("news_items", items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getContext();
        // setupListeners and loadContent run here, after onCreateView has bound the views they
        // use.
        appBarLayout.addOnOffsetChangedListener(this);
        if (((EasyNewsDetailActivity) getActivity()).getPosition() == position)
            setActionBar();
        setupListeners();
        loadContent();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails early at attach time, so every later audioPlayerListener call can assume the host
        // implements the interface.
        if (!(context instanceof SimpleAudioPlayerListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement simpleAudioPlayerListener");
        } else {
            audioPlayerListener = (SimpleAudioPlayerListener) context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position", -1);
        newsItems = getArguments().getParcelableArrayList("news_items");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_news_detail_without_image, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * `i` is the app bar's negative offset. Example: a total scroll range of 400 and an offset of
     * -200 give 0.5. The animation helpers return the new visibility flags, which are stored for
     * the next call.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(i) / (float) maxScroll;
        toolbarTitleVisible =
                NewsDetailAnimation.handleToolbarTitleVisibility(
                        toolbarTitle, percentage, toolbarTitleVisible);
        titleVisible =
                NewsDetailAnimation.handleAlphaOnTitle(titleContainer, percentage, titleVisible);
    }


    /**
     * Cancel path from state 1: stops preparation and turns the icon back to the idle headset.
     */
    private void endPrepareToIdle() {
        preparing = false;
        audioPlayerListener.cancelPrepare();
        fab.stopAnimation();
        fab.rotate45CounterClockwise();
        fab.setImageResource(R.drawable.ic_headset);
        playState = 0;

    }

    /**
     * Public, so it can be called from outside this class when preparation ends. It only switches
     * the ring to determinate with a thicker width; playState stays 1 until startPlay sets 2.
     */
    public void endPrepareToPlay() {

        preparing = false;
        //normal,change it back
        fab.rotate45CounterClockwise();
        fab.setIndeterminate(false);
        fab.setRingWidthRatio(0.2f);
        fab.stopAnimation();
    }

    //true while the audio is being prepared
    boolean preparing = false;

    @Override
    public void onStop() {
        super.onStop();
        // Playback is left alone when PlayerFragment owns it. Otherwise ticks stop and the player
        // stops; isPlayerNull is checked before isPlaying.
        if (!PlayerFragment.isPlaying ) {
            if (!audioPlayerListener.isPlayerNull() && audioPlayerListener.isPlaying()) {
                stopProgressUpdates();
                audioPlayerListener.stop();
            }
        }

    }

    SimpleAudioPlayerListener audioPlayerListener;
    ImageButton popupMenuButton;

    /**
     * Each call replaces the receiver. Result codes 1 to 4 map to success, already exists, failed
     * and canceled toasts; other codes show nothing.
     */
    public void setupDownloadResultReceiver() {
        downloadResultReceiver = new DownloadResultReceiver(new Handler());
        downloadResultReceiver.setReceiver(new DownloadResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 1:
                        Toast.makeText(context, "Download succeed :b", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, "file already exist :o", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(context, "Download failed :(!", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(context, "Download canceled :x", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }


    private void displayTranslationDialogFragment() {
        EasyNewsItem news = newsItems.get(position);
        // The language sent to the translation dialog is always "zh".
        String language = "zh";

        // Assumes the context is an AppCompatActivity, because it needs its support fragment
        // manager.
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        TranslationDialogFragment dialog = TranslationDialogFragment.newInstance(
                news.id, language);
        dialog.show(fm, "translation_dialog_fragment");
    }

    /**
     * Brings the fab back to idle from any state: cancels a preparation still running, un-rotates
     * the icon, or stops playback. It then forces state 0 and the headset icon.
     */
    public void reset() {
        if (playState == 1) {
            if (preparing) {
                audioPlayerListener.cancelPrepare();
                fab.stopAnimation();
                preparing = false;
            }
            fab.rotate45CounterClockwise();
        } else if (playState == 2) {
            stopPlay();
        }
        playState = 0;
        fab.setImageResource(R.drawable.ic_headset);
    }
}
