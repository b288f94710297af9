/*
 * Sends one GET to the daily visit analytics endpoint and yields its HTTP status code; unlike the
 * install report, it stores nothing and needs no Context.
 */
package io.github.renmezo.easynews.analytics;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import io.github.renmezo.easynews.api.message.ApiConfig;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VisitReporter {
    public static void reportVisit() {
        String url = ApiConfig.apiBaseUrl + "/analytics/daily/visit";
        Observable.just(url)
                .map(s -> {
                    try {
                        // A fresh client is built for every visit report, as in InstallReporter.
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

                        // A failed execute leaves response null, so this line throws and the outer
                        // catch returns 404; any other server status is returned as it is.
                        int code = response.code();
                        response.close();
                        return code;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return 404;
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }
}
