/*
 * Sends one GET to the daily install analytics endpoint and, when the server answers 200, marks
 * the install as reported in AnalyticsPrefs. The lambda passed to map makes the request and yields
 * the HTTP status code as its result.
 */
package io.github.renmezo.easynews.analytics;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.preferences.AnalyticsPrefs;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InstallReporter {
    public static void reportInstall(Context context) {
        String url = ApiConfig.apiBaseUrl + "/analytics/daily/install";
        Observable.just(url)
                .map(s -> {
                    try {
                        // A new OkHttpClient is built for every report, and the call is made
                        // through FirebasePerfOkHttpClient.execute.
                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder()
                                .url(url)
                                .build();

                        Response response = null;

                        try {
                            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // When execute threw, response is still null and this line throws; the
                        // outer catch then returns 404, so only a real 200 reaches setNewInstall.
                        try {
                            if (response.code() == 200) {
                                AnalyticsPrefs.setNewInstall(context, false);
                            }
                            return response.code();
                        } finally {
                            if (response != null) {
                                response.close();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return 404;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }
}
