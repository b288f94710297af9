/*
 * Fragment that shows one downloaded news article, picked from a list passed in its arguments. The
 * page has a ruby-annotated title and body in web views, a collapsing app bar and a floating
 * button that plays the article's audio. The host activity runs the audio through
 * SimpleAudioPlayerListener, while this class tracks a play state, swaps the button icon and polls
 * the player every 50 ms to drive the button's progress ring. Once the views exist,
 * onActivityCreated loads title and content and queries the dictionary rows for the article,
 * grouped by hyouki. Tapping a dict link in the content then opens a dialog with that word's
 * definitions, and app-bar offset changes fade the titles.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yang_li.sydridgm.floatactionbuttonwithcircle.FabButtonWithRing;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.NewsDownloadedItem;
import io.github.renmezo.easynews.core.model.ReikaiItem;
import io.github.renmezo.easynews.core.model.ReikaiUnion;
import io.github.renmezo.easynews.database.contracts.DicContract;
import io.github.renmezo.easynews.database.managers.DicManager;
import io.github.renmezo.easynews.ui.activity.DownloadedNewsDetailActivity;
import io.github.renmezo.easynews.ui.anim.NewsDetailAnimation;
import io.github.renmezo.easynews.ui.layout.RubyWebView;
import io.github.renmezo.easynews.utils.interfaces.EntityCreator;
import io.github.renmezo.easynews.utils.interfaces.SimpleAudioPlayerListener;
import io.github.renmezo.easynews.utils.interfaces.SimpleQueryListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadedNewsDetailWithoutImageFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {


    RelativeLayout titleContainer;
    RubyWebView titleWebView;

    AppBarLayout appBar;
    TextView toolbarTitle;
    CollapsingToolbarLayout collapsingToolbar;
    Toolbar toolbar;

    NestedScrollView nestedScrollView;
    RubyWebView contentWebView;

    FabButtonWithRing fabButton;

    int position;
    Context appContext;
    ArrayList<NewsDownloadedItem> newsItems;

    /**
     * 1 means idle with the play icon shown; 2 means playing with the stop icon shown. startPlay
     * and stopPlay switch between the two, and the fab click branches on them.
     */
    int playState = 1;
    AudioRunnable audioRunnable;

    /**
     * Filled asynchronously by getDic's query callback and searched by displayReikaiDialog. A tap
     * before the query returns finds no match, so no dialog is shown.
     */
    ArrayList<ReikaiUnion> reikaiUnions = new ArrayList<>();

    /**
     * These flags are carried between offset changes: each call to NewsDetailAnimation receives
     * the old value, and its return value replaces it.
     */
    boolean toolbarTitleVisible = false;
    boolean titleAlphaVisible = true;

    Handler handler = new Handler();

    DicManager dicManager;

    /**
     * Last values read from the player, kept in whatever unit it reports. Only their ratio is
     * used.
     */
    int currentPosition;
    int duration;

    static
    public DownloadedNewsDetailWithoutImageFragment newInstance(ArrayList<NewsDownloadedItem> items, int position){
        DownloadedNewsDetailWithoutImageFragment fragment = new DownloadedNewsDetailWithoutImageFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("news_items", items);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Looks up the word among reikaiUnions and shows its hyouki and definitions in a dialog. When
     * no entry matches, the method returns without showing anything.
     */
    private void displayReikaiDialog(String word) {
        ReikaiDialogFragment reikaiDialogFragment = new ReikaiDialogFragment();
        ReikaiHelper reikaiHelper = new ReikaiHelper();
        Bundle args = new Bundle();
        if(reikaiUnions != null) {
            reikaiHelper.setReikai(reikaiUnions);
            ReikaiUnion union = reikaiHelper.find(word);
            if (union == null) {
                return;
            }
            args.putString("reikai_hyouki", union.hyouki);
            args.putStringArrayList("reikai_defs", union.defs);
            reikaiDialogFragment.setArguments(args);

        }


        FragmentManager fm = getActivity().getSupportFragmentManager();
        reikaiDialogFragment.show(fm, "ReikaiDialogFragment");
    }

    /**
     * Linear search by id, with a map from word to list index so that a repeated lookup on the
     * same helper skips the scan.
     */
    private class ReikaiHelper {
        private List<ReikaiUnion> reikai;

        private Map<String, Integer> cache = new HashMap<>();

        ReikaiUnion find(String word) {
            // Misses are not cached, so an unknown word is scanned again on every call.
            if (cache.get(word) == null) {
                for (int i = 0; i < reikai.size(); i++) {
                    if (word.equals(reikai.get(i).id)) {
                        cache.put(word, i);
                        return reikai.get(i);
                    }
                }
                return null;
            } else {
                return reikai.get(cache.get(word));
            }
        }

        void setReikai(List<ReikaiUnion> reikai) {
            this.reikai = reikai;
        }

    }



    /**
     * Queries the rows whose foreign_id equals the current item's primary_key and builds each row
     * into a ReikaiItem through the creator.
     */
    public void getDic() {
        String foreign_id = newsItems.get(position).primary_key;

        String selection = "foreign_id=?";
        String[] selectionArgs = {foreign_id};

        dicManager = new DicManager(appContext, new EntityCreator<ReikaiItem>() {
            @Override
            public ReikaiItem create(Cursor cursor) {
                return new ReikaiItem(cursor);
            }
        });
        dicManager.executeSimpleQuery(DicContract.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null,
                new SimpleQueryListener<ReikaiItem>() {
                    @Override
                    public void handleResults(ArrayList<ReikaiItem> items) {
                        // Group consecutive definitions that share the same hyouki
                        ReikaiUnion section = new ReikaiUnion();
                        // lastHyouki starts empty, so the first item opens a section without
                        // flushing one. Example: hyouki A, A, B gives two unions, A with two
                        // definitions and B with one. Only consecutive matches merge, so A, B, A
                        // gives three.
                        String lastHyouki = "";
                        for(int i = 0; i < items.size(); i++){
                            if(!items.get(i).hyouki.equals(lastHyouki)) {
                                if (!lastHyouki.equals("")) {
                                    reikaiUnions.add(section);
                                }
                                lastHyouki = items.get(i).hyouki;
                                section = new ReikaiUnion(items.get(i).dicId, items.get(i).hyouki);
                                section.defs.add(items.get(i).def);
                            } else {
                                section.defs.add(items.get(i).def);
                            }
                        }
                        // The last open section is flushed after the loop. With no rows nothing is
                        // added. Results are appended to reikaiUnions rather than replacing it.
                        if (!lastHyouki.equals("")) {
                            reikaiUnions.add(section);
                        }

                    }
                });
    }

    /**
     * Sets the kill flag as well as removing queued callbacks, so a run already in progress will
     * not post itself again.
     */
    private void killAudioRunnable(){
        if (audioRunnable != null) {
            audioRunnable.killRunnable();
            handler.removeCallbacks(audioRunnable);
        }
    }
    SimpleAudioPlayerListener audioPlayerListener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the audio player interface; any other host fails at attach time.
        if(context instanceof SimpleAudioPlayerListener) {
            audioPlayerListener = (SimpleAudioPlayerListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement simpleAudioPlayerListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the keys written by newInstance.
        newsItems = getArguments().getParcelableArrayList("news_items");
        position = getArguments().getInt("position");
    }

    /**
     * Also installs the listeners, so it has to run before the fab or the content links are
     * expected to respond.
     */
    protected void bindViews(View view) {
        titleContainer = (RelativeLayout) view.findViewById(R.id.news_title_container);
        titleWebView = (RubyWebView) view.findViewById(R.id.title);
        appBar = (AppBarLayout) view.findViewById(R.id.appbar);
        toolbarTitle = (TextView) view.findViewById(R.id.news_title_toolbar);
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        nestedScrollView = (NestedScrollView) view.findViewById(R.id.news_detail_nestedscrollview);
        contentWebView = (RubyWebView) view.findViewById(R.id.news_content);
        fabButton = (FabButtonWithRing) view.findViewById(R.id.fab);

        setupListeners();
    }

    protected void setupListeners() {
        contentWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean override = false;
                Uri uri = request.getUrl();

                // A dict link is a word lookup: its query is the word passed to the dialog, and
                // returning true stops the WebView from loading it. Any other URL returns false
                // and loads normally.
                if(uri.getScheme().equalsIgnoreCase("dict")) {
                    displayReikaiDialog(uri.getQuery());
                    override = true;
                }

                return override;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override = false;
                // This overload takes the word as the text after the first question mark of the
                // URL.
                if (url.startsWith("dict")) {
                    displayReikaiDialog(url.split("\\?")[1]);
                    override = true;
                }

                return override;
            }
        });
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the idle state a click only prepares the audio and clears
                // PlayerFragment.isPlaying. The move to state 2 happens in startPlay, not here.
                if (playState == 1) {
                    startPrepare();
                    if(PlayerFragment.isPlaying) {
                        PlayerFragment.isPlaying = false;
                    }
                } else if (playState == 2) {
                    stopPlay();
                }
            }
        });
    }


    // Updates the fab's progress ring every 50 ms while playing
    private class AudioRunnable implements Runnable{
        /**
         * Set by killRunnable so that a callback already queued or running ends the chain, even if
         * removeCallbacks did not catch it.
         */
        private boolean killMe = false;
        private void killRunnable(){
            killMe = true;
        }
        @Override
        public void run() {
            if (!killMe) {
                currentPosition = audioPlayerListener.getCurrentPosition();
                duration = audioPlayerListener.getDuration();
                // Progress is a percentage: for example, position 30000 of duration 120000 gives
                // 25. Once it passes 100, no further update is posted.
                float progress = ((float) currentPosition / (float) duration) * 100;
                fabButton.setProgress(progress);
                if (progress <= 100) {
                    handler.postDelayed(this, 50);
                }
            }
        }
    }

    /**
     * Only one polling chain exists at a time, because the previous runnable is killed before a
     * new one replaces it.
     */
    private void setNewAudioRunnable(){
        if (audioRunnable != null) {
            killAudioRunnable();
        }
        audioRunnable = new AudioRunnable();
    }


    /**
     * Resets the ring to 0, starts playback, shows the stop icon and begins polling 50 ms later.
     */
    public void startPlay() {
        fabButton.showProgress(true);
        fabButton.setProgress(0);
        audioPlayerListener.play();
        fabButton.setImageResource(R.drawable.ic_stop);
        playState = 2;

        setNewAudioRunnable();
        handler.postDelayed(audioRunnable, 50);
    }

    /**
     * Returns to the idle state and stops polling. The ring's animation is stopped rather than
     * reset to 0.
     */
    public void stopPlay(){
        audioPlayerListener.stop();
        fabButton.stopAnimation();
        fabButton.setImageResource(R.drawable.ic_play);
        playState = 1;
        killAudioRunnable();
    }

    /**
     * Stops only while playing; in the idle state it does nothing.
     */
    public void reset(){
        if(playState == 2) {
            stopPlay();
        }
    }


    /**
     * For playback that is already running: it sets the ring to the current percentage at once and
     * resumes polling, without changing playState.
     */
    public void restorePlayProgress(){
        if(!audioPlayerListener.isPlayerNull() && audioPlayerListener.isPlaying()) {
            setNewAudioRunnable();
            duration = audioPlayerListener.getDuration();
            currentPosition = audioPlayerListener.getCurrentPosition();
            float progress = ((float) currentPosition / (float) duration) * 100;
            fabButton.setProgress(progress);
            handler.postDelayed(audioRunnable, 50);
        }
    }



    /**
     * Hands the item's audioLocation to the host player for preparation.
     */
    private void startPrepare(){
        audioPlayerListener.initAudioPlayer(2);
        audioPlayerListener.prepare(newsItems.get(position).audioLocation);
    }

    public void setActionBar() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadTitle() {
        toolbarTitle.setText(newsItems.get(position).title);
        collapsingToolbar.setTitle(" ");
        titleWebView.setDetailTitle(newsItems.get(position).titleWithRuby);


    }

    private void populatePage() {

        contentWebView.setDetailContent(newsItems.get(position).content);

    }

    /**
     * appContext is set here, before getDic and before any subclass code that runs after
     * super.onActivityCreated. Only the page whose position matches the activity's current
     * position installs its toolbar as the action bar.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appContext = getContext();
        appBar.addOnOffsetChangedListener(this);
        if (((DownloadedNewsDetailActivity) getActivity()).getPosition() == position) {
            setActionBar();
        }
        loadTitle();
        populatePage();
        getDic();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are bound here so that onActivityCreated can use them.
        View view = inflater.inflate(R.layout.downloadpage_news_detail_fragment_without_image, container, false);
        bindViews(view);
        // Hide text when collapsed and appbar is over the image
        NewsDetailAnimation.startAlphaAnimation(toolbarTitle, 0, View.INVISIBLE);
        return view;
    }


    @Override
    public void onStop() {
        super.onStop();
        // On stop, playback is halted only when the player exists and is playing and
        // PlayerFragment.isPlaying is false.
        if(!PlayerFragment.isPlaying && !audioPlayerListener.isPlayerNull() && audioPlayerListener.isPlaying()) {
            killAudioRunnable();
            audioPlayerListener.stop();
        }
    }


    // Fades the toolbar title and the header title as the app bar collapses
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        // percentage is the collapsed fraction of the app bar: for example, an offset of −150 in a
        // 300 range gives 0.5.
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
        toolbarTitleVisible = NewsDetailAnimation.handleToolbarTitleVisibility(toolbarTitle, percentage, toolbarTitleVisible);
        titleAlphaVisible = NewsDetailAnimation.handleAlphaOnTitle(titleContainer, percentage, titleAlphaVisible);
    }
}
