/*
 * Home screen list of easy news items, built on fields from NewsListFragment (refreshLayout,
 * recyclerView, app, context, itemListener). onActivityCreated wires pull-to-refresh, attaches an
 * adapter over the newsItems list, and posts an initial refresh. loadNews requests the list and,
 * only while the refresh spinner is on, replaces the list contents in place and notifies the
 * adapter.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.model.EasyNewsItem;
import io.github.renmezo.easynews.core.net.EasyNewsRequest;
import io.github.renmezo.easynews.ui.adapter.HomePageEasyNewsAdapter;
import io.github.renmezo.easynews.utils.NHKUrls;
import io.github.renmezo.easynews.utils.NHKUtils;

import java.util.ArrayList;

/**
 * NHK EASY NEWS
 */
public class HomePageEasyNewsListFragment extends NewsListFragment {

    HomePageEasyNewsAdapter adapter;

    static String tag = HomePageEasyNewsListFragment.tag;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNews();
            }
        });
        setupRecyclerView();
        //invoke this function (in handler) immediately upon launching
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // The spinner must be on before loadNews, because the response listener only
                // applies data while refreshing. Posting waits until the layout is attached.
                refreshLayout.setRefreshing(true);
                loadNews();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_newslist, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.pullable_recyclerview);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh_layout);
        return rootView;
    }

    /**
     * The same list instance is handed to the adapter, so it is only ever refilled, never
     * reassigned.
     */
    ArrayList<EasyNewsItem> newsItems = new ArrayList<>();

    @Override
    protected void setupRecyclerView() {
        super.setupRecyclerView();
        adapter = new HomePageEasyNewsAdapter(context, newsItems, itemListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadNews() {
        EasyNewsRequest r =
                new EasyNewsRequest(NHKUrls.newslistAPI,
                        new Response.Listener<ArrayList<EasyNewsItem>>() {
                            @Override
                            public void onResponse(ArrayList<EasyNewsItem> response) {
                                // A response that arrives after refreshing has ended is dropped.
                                if (refreshLayout.isRefreshing()) {
                                    refreshLayout.setRefreshing(false);
                                    newsItems.clear();
                                    newsItems.addAll(response);
                                    if (!newsItems.isEmpty()) {
                                        // The first item's id is stored as the newest id; an empty
                                        // response skips this.
                                        NHKUtils.cacheMostUpdateNewsId(context, newsItems.get(0).id);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The activity checks keep getString from running after the fragment is
                        // detached.
                        if (refreshLayout.isRefreshing() && getActivity() != null && isAdded()) {
                            refreshLayout.setRefreshing(false);
                            Toast.makeText(app.getApplicationContext(),
                                    getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                );
        app.add(r);
    }
}
