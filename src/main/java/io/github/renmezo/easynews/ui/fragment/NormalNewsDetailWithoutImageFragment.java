/*
 * Shows the full text of one news item under a collapsing app bar. onCreate reads the item from
 * the arguments and onCreateView inflates and binds the views. onActivityCreated, which needs
 * both, registers the offset listener, claims the action bar when the activity's news id matches
 * this item, sets up the popup menu and fills the page. populatePage sizes the title and date from
 * the font preference, then downloads the article page and pulls its text out with two regular
 * expressions. Subclasses override bindViews, onCreateView and populatePage to add views while
 * keeping this order.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.renmezo.easynews.EasyNews;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.NormalNewsItem;
import io.github.renmezo.easynews.core.net.NormalNewsContentRequest;
import io.github.renmezo.easynews.ui.activity.NormalNewsDetailActivity;
import io.github.renmezo.easynews.ui.anim.NewsDetailAnimation;
import io.github.renmezo.easynews.utils.NHKUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NormalNewsDetailWithoutImageFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener{


    /**
     * Set in onCreate from the arguments, and read by every later step.
     */
    NormalNewsItem newsItem;
    AppBarLayout appBar;
    CollapsingToolbarLayout collapsingToolbar;
    /**
     * The last visibility given to the toolbar title; it is passed back into
     * handleToolbarTitleVisibility on each offset change.
     */
    boolean toolbarTitleVisible = false;

    TextView toolbarTitleView;
    TextView titleView, pubDateView, contentView;
    Toolbar toolbar;
    ImageButton popupMenuButton;
    /**
     * Set in onActivityCreated; used by the popup menu and by the share and browser actions.
     */
    Context context;

    // Parsing the raw html news
    private String processRawNewsContentHtml(String html){
        // The patterns are non-greedy and have no DOTALL flag, so each section must sit on one
        // line up to its first closing div; the loops keep only the last match. Example: a body of
        // A<br />B with no further text gives A, a newline, B, then two newlines. If nothing
        // matches, both parts are empty and the result is just two newlines.
        String con1 = "", con2="";
        Matcher m1 = Pattern.compile("id=\"news_textbody\">(.+?)</div>").matcher(html);
        while (m1.find()){
            con1 = m1.group(1).replace("<br />", "\n");
        }
        Matcher m2 = Pattern.compile("id=\"news_textmore\">(.+?)</div>").matcher(html);
        while (m2.find()){
            con2 = m2.group(1).replace("<br />", "\n");
        }
        String newsContent = con1 + "\n\n" + con2;
        return newsContent;

    }
    /**
     * Looks up every shared view; subclasses call this before binding their own views.
     */
    protected void bindViews(View v){
        titleView = (TextView) v.findViewById(R.id.title);
        appBar = (AppBarLayout) v.findViewById(R.id.appbar);
        collapsingToolbar = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);
        // Disable default title
        collapsingToolbar.setTitleEnabled(false);
        // This view takes the place of the disabled collapsing title, and onOffsetChanged drives
        // its visibility.
        toolbarTitleView = (TextView) v.findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        pubDateView = (TextView) v.findViewById(R.id.pubDate);
        contentView = (TextView) v.findViewById(R.id.news_content);
        popupMenuButton = (ImageButton) v.findViewById(R.id.popupMenu);
    }

    /**
     * Returns a new fragment carrying the item as a Parcelable under news_item, the key onCreate
     * reads; the instance it is called on stays unchanged.
     */
    public NormalNewsDetailWithoutImageFragment newInstance(NormalNewsItem item){
        NormalNewsDetailWithoutImageFragment f = new NormalNewsDetailWithoutImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("news_item", item);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_normal_news_detail_without_image, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments that contain news_item, as newInstance sets them.
        newsItem = getArguments().getParcelable("news_item");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getContext();
        appBar.addOnOffsetChangedListener(this);
        // The host must be a NormalNewsDetailActivity. Only the fragment whose item id equals the
        // activity's news id installs its toolbar; any other fragment leaves the action bar alone.
        if (((NormalNewsDetailActivity)getActivity()).getNewsID().equals(newsItem.id)){
            setActionBar();
        }

        setUpPopupMenu();

        // populate page
        populatePage();

    }
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset is 0 when the bar is fully expanded and falls to minus the scroll range
        // when it is collapsed, so percentage runs from 0 to 1. Example: a range of 300 and an
        // offset of -150 give 0.5.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        toolbarTitleVisible = NewsDetailAnimation.handleToolbarTitleVisibility(toolbarTitleView, percentage, toolbarTitleVisible);
    }
    // Populate the page
    public void populatePage(){
        toolbarTitleView.setText(newsItem.title);
        NewsDetailAnimation.startAlphaAnimation(toolbarTitleView, 0, View.INVISIBLE);

        // The preference is stored as a string and parsed here; a value that isn't a whole number
        // throws. Example: 16 gives a title size of 22 (16 × 1.4 = 22.4) and a date size of 11 (16
        // / 1.4 ≈ 11.4).
        int fontSize = Integer.parseInt(
                NHKUtils.getSharedPreference(getString(R.string.settings_shared_pref_name))
                        .getString(getString(R.string.pref_key_fontsize), getString(R.string.pref_fontsize_default)));
        titleView.setText(newsItem.title);
        titleView.setTextSize(Math.round(fontSize * 1.4));

        pubDateView.setText(newsItem.pubDate);
        pubDateView.setTextSize(Math.round(fontSize / 1.4));

        // Runs later, when the response arrives, and uses the fontSize captured from this call.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                String newsContentStr = processRawNewsContentHtml(s);
                contentView.setText(newsContentStr);
                contentView.setTextSize(fontSize);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Make sure that this fragment and its activity is not null before
                // setting Text!
                if (getActivity() != null && isAdded()){
                    contentView.setText(getString(R.string.error_loading_news) + ": " + volleyError.getMessage());
                    contentView.setTextSize(fontSize);
                }
            }
        };

        // Downloads the page at the item's link; the raw HTML reaches listener, and failures reach
        // errorListener.
        Request<String> req = new NormalNewsContentRequest(newsItem.link, listener, errorListener);
        EasyNews.getInstance().add(req);
    }

    public void setActionBar(){
        // The host must be an AppCompatActivity; the up arrow is enabled only when a support
        // action bar exists after the toolbar is set.
        AppCompatActivity a = (AppCompatActivity) getActivity();
        a.setSupportActionBar(toolbar);
        if (a.getSupportActionBar() != null){
            a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

    }
    protected void setUpPopupMenu(){
        popupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu is built on every click, anchored to the button.
                PopupMenu popupMenu = new PopupMenu(context, v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.normal_news_detail_popup_menu, popupMenu.getMenu());
                popupMenu.show();
                // Handle click event on popup menu
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        boolean feedback = true;

                        // Returns true for share, open in browser and refresh, and false for any
                        // other item. Refresh reruns populatePage, which sets the text sizes again
                        // and sends a new content request.
                        switch (menuItem.getItemId()){
                            case R.id.menu_share : NHKUtils.shareNews(context, newsItem.title, newsItem.link); break;
                            case R.id.menu_openinbrowser: NHKUtils.openInBrowser(context, newsItem.link); break;
                            case R.id.menu_refresh: populatePage(); break;
                            default: feedback = false;
                        }
                        return feedback;
                    }
                });
            }
        });
    }
}
