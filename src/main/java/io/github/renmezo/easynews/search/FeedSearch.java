/*
 * Runs the feed search against the API and hands one page of FeedItem objects, parsed by
 * FeedParser, to a callback on the main thread. It takes the same path as the channel search: an
 * optional token fetch, a query URL built from text, size and from, a blocking OkHttp call on an
 * RxJava io thread, and an observer that checks the Activity before reporting. Any exception
 * during the call or JSON parsing yields an empty object, which the observer reports as an empty
 * page with hasNext false.
 */
package io.github.renmezo.easynews.search;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.f.feed.FeedItem;
import io.github.renmezo.easynews.core.feed.feeds.FeedParser;
import io.github.renmezo.easynews.token.TokenManager;
import io.github.renmezo.easynews.api.message.ApiConfig;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedSearch {
    public interface FeedSearchCallback {
        /**
         * hasNext and from come from the response when it parses. On an empty or failed reply,
         * from echoes the value the caller passed in.
         */
        void onResults(boolean hasNext, int from, ArrayList<FeedItem> feedItems);
    }

    public static void search(Context context, String query, int from, int size, FeedSearchCallback callback) {
        // Fetching token if necessary
        if (TokenManager.isTokenValid(context)) {
            // Reached only when isTokenValid returns true; a token error shows a toast and leaves
            // the callback uncalled.
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    requestFeeds(context, query, from, size, callback);
                }

                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            requestFeeds(context, query, from, size, callback);
        }
    }

    private static void requestFeeds(Context context, String query, int from, int size, FeedSearchCallback callback) {
        // Query "ai", size 10, from 0 give text=ai&size=10, so the URL is apiBaseUrl +
        // /feeds/search?platform=google-play&text=ai&size=10.
        String parameters = query.isEmpty() ? "" : "text=" + Uri.encode(query);

        if (size > 0) {
            parameters = parameters + "&size=" + size;
        }
        if (from > 0) {
            parameters = parameters + "&from=" + from;
        }
        String finalParameters = parameters;

        String url = ApiConfig.apiBaseUrl + "/feeds/search" + "?platform=google-play&" + finalParameters;

        Observable.just(url)
                // Map the URL to the response JSON
                .map((urlString) -> {
                    try {
                        // The Authorization token is read from AuthManager here on the io thread,
                        // at send time rather than when search was called.
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .addHeader("Authorization", "Bearer " + AuthManager.getIpa(context))
                                .build();
                        try {
                            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                            String responseBody = response.body().string();
                            // Unlike the channel search, the body is not printed. A body that is
                            // not a JSON object throws here and ends up as an empty object.
                            return new JSONObject(responseBody);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return new JSONObject();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return new JSONObject();
                    }
                })
                // Scheduler for the request
                .subscribeOn(Schedulers.io())
                // Scheduler for delivering the result
                .observeOn(AndroidSchedulers.mainThread())
                // Subscribe to handle the response
                .subscribe(new DisposableObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject object) {
                        if (object.length() == 0) {
                            // A zero-length object stands for any failure as well as an empty {}
                            // reply. The cast needs an Activity context, and a finishing one gets
                            // no callback.
                            if (!((Activity) context).isFinishing()) {
                                callback.onResults(false, from, new ArrayList<>());
                            }
                            return;
                        }
                        try {
                            ArrayList<FeedItem> feedItems = new ArrayList<>();
                            boolean has_next = object.has("has_next") ? object.getBoolean("has_next") : false;
                            // Shadows the parameter with the offset from the response, 0 if
                            // absent; a JSONException in this block ends the search with no
                            // callback.
                            int from = object.has("from") ? object.getInt("from") : 0;

                            if (object.has("results")) {
                                feedItems = FeedParser.parseFeeds(object.getJSONArray("results"));
                            }
                            if (!((Activity) context).isFinishing()) {
                                callback.onResults(has_next, from, feedItems);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // map catches its own exceptions and returns an empty object, so failures
                    // reach onNext instead of here.
                    @Override
                    public void onError(Throwable th) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
