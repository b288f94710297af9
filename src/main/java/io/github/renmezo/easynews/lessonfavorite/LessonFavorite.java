/*
 * Adds or removes a lesson from the signed-in user's favorites on the API server and reports the
 * outcome through a two-method callback. The public entry points first ask LoginChecker whether
 * the session is expiring soon. If it is, they call ensureSession and send the request only from
 * its success callback, reading whatever session id NetworkUtils then holds. Both send methods
 * build a JSON body holding lesson_id and authorize it with the session id as a Bearer token; they
 * differ only in HTTP method and path, DELETE to /lesson/disfavor versus POST to /lesson/favorite.
 * An "ok" reply also starts an account refresh through AccountFetcher before the caller is told of
 * success.
 */
package io.github.renmezo.easynews.lessonfavorite;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.observers.DisposableObserver;

import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.user.AccountFetcher;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonFavorite {

    /**
     * Result listener for favoriteLesson: suc follows an "ok" reply, and onFailure follows an
     * error reply, an empty or unreadable response, or a failed session renewal.
     */
    public interface FavoriteCallback {
        void suc();
        void onFailure();
    }

    /**
     * Same contract as FavoriteCallback, used by disfavorLesson.
     */
    public interface DisfavorCallback {
        void suc();
        void onFailure();
    }

    /**
     * Disfavor the specified lesson.
     * @param ctx The Context in which the method is called
     * @param lessonId The ID referring to the lesson to disfavor
     * @param callback Used to handle results of attempting to disfavor
     */
    public static void disfavorLesson(Context ctx, String lessonId, DisfavorCallback callback) {
        // The session id is read inside the success callback, not before ensureSession, so the
        // request carries the renewed id rather than the one about to expire.
        if (LoginChecker.isSessionExpiringSoon(ctx)) {
            LoginChecker.LoginCallback cb = new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    sendDisfavorRequest(ctx, NetworkUtils.getSessionId(ctx), lessonId, callback);
                }

                @Override
                public void err(String errMsg) {
                    // The renewal error message is dropped; the caller only learns that the
                    // attempt failed.
                    callback.onFailure();
                }
            };
            LoginChecker.ensureSession(ctx, cb);
        } else {
            // The session is still fresh, so the stored id is sent at once.
            sendDisfavorRequest(ctx, NetworkUtils.getSessionId(ctx), lessonId, callback);
        }
    }

    /**
     * Favorite fetches user token if need be and sends request.
     * @param ctx current context.
     * @param lessonId lesson id.
     */
    public static void favoriteLesson(Context ctx, String lessonId, FavoriteCallback callback) {
        // Mirrors disfavorLesson step for step, so a change to the renewal rule belongs in both
        // methods.
        if (LoginChecker.isSessionExpiringSoon(ctx)) {
            LoginChecker.LoginCallback cb = new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    sendFavoriteRequest(ctx, NetworkUtils.getSessionId(ctx), lessonId, callback);
                }

                @Override
                public void err(String errMsg) {
                    callback.onFailure();
                }
            };
            LoginChecker.ensureSession(ctx, cb);
        } else {
            sendFavoriteRequest(ctx, NetworkUtils.getSessionId(ctx), lessonId, callback);
        }
    }

    /**
     * context must be an Activity, because the result handler casts it to check isFinishing; any
     * other Context type fails with ClassCastException when the reply arrives.
     */
    private static void sendDisfavorRequest(Context context, String sessionId, String lessonId, DisfavorCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/lesson/disfavor";
        // The lambda makes the blocking network call and always returns a JSONObject: either the
        // parsed reply, or an empty object when building, sending or parsing fails.
        Observable.just(url).map(input -> {
            try {
                JSONObject query_dict = new JSONObject();
                query_dict.put("lesson_id", lessonId);
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, query_dict.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + sessionId)
                        .delete(body)
                        .build();
                // If execute throws, response stays null and the body read below throws
                // NullPointerException, which the outer catch turns into the empty-object result.
                Response response = null;
                try {
                    response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String resStr = response.body().string();
                return new JSONObject(resStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return new JSONObject();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JSONObject>() {

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        // An empty object is how the lambda signals any transport or parsing
                        // failure, so it maps to onFailure.
                        if(jsonObject.length() == 0) {
                            callback.onFailure();
                            return;
                        }
                        // A reply without a type key, or with a type other than error or ok, ends
                        // here with neither callback method called.
                        if (jsonObject.has("type")) {
                            try {
                                String type = jsonObject.getString("type");
                                if (type.equals("error")) {
                                    // Callbacks are skipped once the Activity is finishing, so UI
                                    // code in them does not run against a closing screen.
                                    if (!((Activity) context).isFinishing()) {
                                        callback.onFailure();
                                    }
                                } else if (type.equals("ok")) {
                                    AccountCallback accountCallback =  new AccountCallback() {
                                        @Override
                                        public void onComplete() {
                                        }
                                        @Override
                                        public void onError(String errMsg) {
                                            UiUtils.showToast(errMsg, Toast.LENGTH_SHORT);
                                        }
                                    };
                                    // The account refresh runs independently: suc is called right
                                    // away without waiting for onComplete, and a refresh failure
                                    // only shows a toast.
                                    AccountFetcher.fetchAccount(context, NetworkUtils.getSessionId(context), accountCallback);
                                    if (!((Activity) context).isFinishing()) {
                                        callback.suc();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Same flow as sendDisfavorRequest, except the request is a POST to /lesson/favorite; the same
     * Activity requirement on context applies.
     */
    private static void sendFavoriteRequest(Context context, String sessionId, String lessonId, FavoriteCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/lesson/favorite";
        Observable.just(url).map(input -> {
            try {
                JSONObject query_dict = new JSONObject();
                query_dict.put("lesson_id", lessonId);
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, query_dict.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + sessionId)
                        .post(body)
                        .build();
                Response response = null;
                try {
                    response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String resStr = response.body().string();
                return new JSONObject(resStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return new JSONObject();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JSONObject>() {

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        if(jsonObject.length() == 0) {
                            callback.onFailure();
                            return;
                        }
                        if (jsonObject.has("type")) {
                            try {
                                String type = jsonObject.getString("type");
                                if (type.equals("error")) {
                                    if (!((Activity) context).isFinishing()) {
                                        callback.onFailure();
                                    }
                                } else if (type.equals("ok")) {
                                    AccountCallback accountCallback =  new AccountCallback() {
                                        @Override
                                        public void onComplete() {
                                        }
                                        @Override
                                        public void onError(String errMsg) {
                                            UiUtils.showToast(errMsg, Toast.LENGTH_SHORT);
                                        }
                                    };
                                    AccountFetcher.fetchAccount(context, NetworkUtils.getSessionId(context), accountCallback);
                                    if (!((Activity) context).isFinishing()) {
                                        callback.suc();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
