/*
 * Shows one paged list of news for a single category tab and loads further pages as the user
 * scrolls down. newInstance records the tab position, and onActivityCreated restores it from the
 * arguments, wires pull-to-refresh and starts the first request. The scroll listener from
 * initAdapter asks for the next page when the end of the list comes into view. requestNews builds
 * the JSON address for the current page; on response it replaces the list while the refresh
 * spinner is showing and appends to it otherwise. page and canLoadMore are shared by the scroll
 * listener and the response callbacks, and each gates the other.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.NormalNewsItem;
import io.github.renmezo.easynews.core.net.NormalNewsRequest;
import io.github.renmezo.easynews.ui.adapter.HomePageNormalNewsAdapter;

import java.util.ArrayList;

/**
 * This is a child fragment of HomePageNormalNewsListPagerFragment
 * Display news according to their categories
 */
public class HomePageNormalNewsListFragment extends NewsListFragment{

    // A flag indicating whether there are more pages to load at each category

    public static boolean CAT_00_HAS_NEXT = false;
    /**
     * These flags are static, so all fragment instances share one value per category; this class
     * only reads them, through getCatHasNext.
     */
    public static boolean CAT_01_HAS_NEXT = false;
    public static boolean CAT_02_HAS_NEXT = false;
    public static boolean CAT_03_HAS_NEXT = false;
    public static boolean CAT_04_HAS_NEXT = false;
    public static boolean CAT_05_HAS_NEXT = false;
    public static boolean CAT_06_HAS_NEXT = false;
    public static boolean CAT_07_HAS_NEXT = false;
    public static boolean CAT_08_HAS_NEXT = false;


    HomePageNormalNewsAdapter adapter;

    /**
     * Derived from category by getCatNum, so tabs 2 and 8 trade numbers; it selects the has-next
     * flag and goes to NormalNewsRequest, while category itself selects the URL.
     */
    int catNum; // Category number
    int category;
    /**
     * One-based page index: set to 1 on the first load and on refresh, raised by the scroll
     * listener, and lowered again when a load-more fails.
     */
    int page;
    /**
     * Changed only in place, by clear and addAll, and never reassigned; each change is followed by
     * notifyDataSetChanged on the adapter built over it.
     */
    ArrayList<NormalNewsItem> newsItems = new ArrayList<>();
    /**
     * Cleared when a load-more fires so that further scroll events don't send duplicate requests;
     * every response, and every error handled while attached, sets it back to true.
     */
    boolean canLoadMore = true;

    /**
     * Returns the static flag for a remapped category number, or false for any number outside 0 to
     * 8.
     */
    private static boolean getCatHasNext(int catNum){
        boolean catHasNext;
        switch (catNum){
            case 0 : catHasNext = CAT_00_HAS_NEXT; break;
            case 1 : catHasNext = CAT_01_HAS_NEXT; break;
            case 2 : catHasNext = CAT_02_HAS_NEXT; break;
            case 3 : catHasNext = CAT_03_HAS_NEXT; break;
            case 4 : catHasNext = CAT_04_HAS_NEXT; break;
            case 5 : catHasNext = CAT_05_HAS_NEXT; break;
            case 6 : catHasNext = CAT_06_HAS_NEXT; break;
            case 7 : catHasNext = CAT_07_HAS_NEXT; break;
            case 8 : catHasNext = CAT_08_HAS_NEXT; break;
            default: catHasNext = false;

        }
        return catHasNext;
    }
    @Nullable
    private static String getCatJsonUrl(int category){
        String catUrl;
        switch (category){
            case 0 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "new_"; break;
            case 1 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "cat01_";break;
            case 2 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "cat08_";break;
            case 3 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "cat03_";break;
            case 4 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "cat04_";break;
            case 5 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "cat05_";break;
            case 6 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "cat06_";break;
            case 7 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "cat07_";break;
            case 8 : catUrl = "http://www3.nhk.or.jp/news/json16/" + "cat02_";break;
            default : catUrl = null;
        }
        return catUrl;
    }
    /**
     * Tabs 2 and 8 trade places, tabs 0, 1 and 3 to 7 keep their number, and any other value
     * becomes -1.
     */
    private static int getCatNum(int category){
        int catNum;
        // Translate from category number to actual NHK category number
        switch (category){
            case 0 : catNum = 0;break;
            case 1 : catNum = 1;break;
            case 2 : catNum = 8;break;
            case 3 : catNum = 3;break;
            case 4 : catNum = 4;break;
            case 5 : catNum = 5;break;
            case 6 : catNum = 6;break;
            case 7 : catNum = 7;break;
            case 8 : catNum = 2;break;
            default : catNum = -1;

        }
        return catNum;

    }

    /**
     * The position is stored in both the arguments and the fields; the fields serve only this
     * instance, while the arguments survive when the system recreates the fragment through its
     * no-argument constructor.
     */
    public static HomePageNormalNewsListFragment newInstance(int category){
        HomePageNormalNewsListFragment f = new HomePageNormalNewsListFragment();
        Bundle args = new Bundle();
        args.putInt("category", category);
        f.setArguments(args);
        f.category = category;
        f.catNum = getCatNum(category);
        return f;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Reads the position back, so a fragment recreated by the system, whose fields start at
        // zero, still loads its own category.
        if (args != null && args.containsKey("category")){
            category = args.getInt("category");
            catNum = getCatNum(category);
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts at page 1, and because the spinner is showing, the response
                // replaces the list.
                page = 1;
                requestNews();
            }
        });
        initAdapter();
        // Posted to the view's queue so it runs once setup has finished. Turning the spinner on
        // before requestNews also makes the first response replace the list rather than append to
        // it.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                // Request news for the first time
                page = 1;
                requestNews();
            }


        });

    }

    @Override
    @CallSuper
    protected void initAdapter(){
        super.initAdapter();
        adapter = new HomePageNormalNewsAdapter(context, newsItems, activity);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount, totalItemCount, firstVisiblePosition;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(dy > 0){
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    // Example: with 20 items, first visible position 15 and 5 children on screen,
                    // 5 + 15 = 20 reaches the total and triggers a load. If no next page exists,
                    // canLoadMore stays false until a later response sets it back.
                    if (canLoadMore && (visibleItemCount + firstVisiblePosition) >= totalItemCount){
                        // Last item is about to be displayed
                        canLoadMore = false;
                        // If there is more page to load
                        if (getCatHasNext(catNum)){
                            page++;
                            requestNews();
                        }

                    }
                }
            }
        });

    }

    @Override
    protected void requestNews(){
            // Pads pages 1 to 99 to three digits: page 5 gives 005 and page 12 gives 012.
            String pageStr = "";
            if (page < 10){
                 pageStr = "00" + page;
            }else if (page >= 10){
                pageStr = "0" + page;
            }
            // Example: tab 2 on page 1 gives the cat08_ prefix followed by 001.json.
            String reqURL = getCatJsonUrl(category) + pageStr + ".json";
            Response.Listener<ArrayList<NormalNewsItem>> listener = new Response.Listener<ArrayList<NormalNewsItem>>() {
                @Override
                public void onResponse(ArrayList<NormalNewsItem> newsItemArrayList) {
                    // The spinner tells the two kinds of request apart: a first load or refresh
                    // shows it, so the page replaces the list; a load-more does not, so the page
                    // is appended.
                    if (swipeRefreshLayout.isRefreshing()){
                        swipeRefreshLayout.setRefreshing(false);
                        newsItems.clear();
                        newsItems.addAll(newsItemArrayList);
                    }else {
                        newsItems.addAll(newsItemArrayList);
                    }

                    if (canLoadMore == false){
                        canLoadMore =true;
                    }
                    adapter.notifyDataSetChanged();
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Check if fragment is still added and not detached
                    if (getActivity() != null && isAdded()){
                        // A failure during a refresh leaves page at 1; otherwise the increment
                        // from the scroll listener is undone, so the next trigger asks for the
                        // same page again.
                        if (!swipeRefreshLayout.isRefreshing()){
                            // A failed load-more keeps the current page
                            page--;
                        }
                        // Lets the user retry by scrolling down again.
                        canLoadMore = true;
                        if (swipeRefreshLayout.getVisibility() == View.VISIBLE){
                            // If the loading circle is up
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // getString needs the fragment to be attached, which the check above
                        // ensures.
                        Toast.makeText(application.getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }

                }
            };
            Request<ArrayList<NormalNewsItem>> req = new NormalNewsRequest(catNum, reqURL, listener, errorListener);
            application.add(req);

    }

}
