/*
 * Client for the backend's podcast endpoints: listing, detail with episodes, single podcast,
 * subscribe, favorite and disfavor. Each public method first decides whether an auth step must run,
 * TokenManager for reads and LoginChecker for writes. It then calls a private request method that
 * builds the URL or JSON body and queues a Volley JsonObjectRequest on ELer's shared queue. The
 * exception is requestPodcast, which makes an OkHttp call inside an Observable.just chain. Replies
 * are parsed key by key, with a default for any missing key, and results reach callers only through
 * the listener interfaces, mostly only when the context's Activity is not finishing. A top-level
 * "type" key marks a status reply whose "code" ErrorMessages turns into text.
 */
package io.github.renmezo.easynews.podcast;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.user.AccountFetcher;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.token.TokenManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastApi {

    /**
     * Receives one page of listing results; hasNext mirrors the reply's has_next flag and is false
     * when that key is absent.
     */
    public interface PodcastListListener {
        void onPodcasts(boolean hasNext, List<Podcast> podcastList);
    }

    /**
     * onPodcastLoaded gets the detail header plus its parsed episodes; err gets the text that
     * ErrorMessages.podcastToTextMessage maps from the reply's status code.
     */
    public interface PodcastLoadListener {
        void onPodcastLoaded(Podcast podcast, List<Episode> episodes);
        void err(String message);
    }

    /**
     * onPodcast is only reached for podcasts whose is_public flag is true; err receives
     * status-code text.
     */
    public interface PodcastCallback {
        void onPodcast(Podcast podcast);
        void err(String message);
    }

    /**
     * suc carries the ErrorMessages.podcastMessage text of an ok reply and is only called after
     * the account refetch has completed.
     */
    public interface SubscribeResultListener {
        void suc(String message);
        void err(String message);
    }

    /**
     * Same contract as SubscribeResultListener, used by the disfavor path.
     */
    public interface UnsubscribeResultListener {
        void suc(String message);
        void err(String message);
    }

    /**
     * suc carries no text, unlike SubscribeResultListener; err receives either status-code text or
     * a message from LoginChecker.
     */
    public interface SubscribeCallback {
        void suc();
        void err(String message);
    }

    /**
     * When TokenManager.isTokenValid returns true, fetchToken runs first and the request only goes
     * out from its suc callback; otherwise the request is sent at once. If the fetch fails, only a
     * toast appears and the listener is never called, so callers cannot rely on getting a
     * callback.
     */
    public static void listPodcasts(final Context context, final String sortKey,
                                    final String group, final String link,
                                    final int favorites, final long createDate,
                                    final PodcastListListener listener) {
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    requestPodcasts(context, sortKey, group, link, favorites, createDate, listener);
                }

                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            requestPodcasts(context, sortKey, group, link, favorites, createDate, listener);
        }
    }

    /**
     * @param group: can be empty
     * @param link: can be empty
     * @param favorites: can be -1
     * @param createDate: can be 0
     * @param listener: callback which returns the reply from the API
     */
    private static void requestPodcasts(final Context context, final String sortKey,
                                         final String group, final String link,
                                         final int favorites, final long createDate,
                                         final PodcastListListener listener) {
        // is_public and is_approved are always true in the query, so only public, approved
        // podcasts are requested. Example: empty group and link, favorites -1 and createDate 0
        // leave just this base query.
        String url = ApiConfig.apiBaseUrl + "/podcasts?sort_key=" + sortKey + "&is_public=true&is_approved=true";
        // group and link must not be null, since isEmpty is called on them; an empty string leaves
        // that filter out.
        if (!group.isEmpty()) { url += "&group=" + group; }
        if (!link.isEmpty()) { url += "&link=" + Uri.encode(link); }
        // Zero is a real filter and is sent as &favorites=0; only negative values leave it out.
        if (favorites >= 0) { url += "&favorites=" + favorites; }
        // Any nonzero value, negatives included, is sent; only 0 means no date filter.
        if (createDate != 0) { url += "&create_date=" + createDate; }

        // Copied to a final local so the error lambda can capture it; url is reassigned above and
        // so is not effectively final.
        final String requestUrl = url;
        // Method 0 is GET with no body. The call returns once the request is queued, and both
        // lambdas run later when Volley delivers the reply or the failure.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(0 /* GET */, url, null,
                response -> {
                    try {
                        boolean hasNext = false;
                        List<Podcast> podcastList = new ArrayList<>();
                        // Missing top-level keys fall back to defaults, so a reply without
                        // has_next or podcasts yields hasNext false and an empty list rather than
                        // an error.
                        if (response.has("has_next")) { hasNext = response.getBoolean("has_next"); }

                        if (response.has("podcasts")) {
                            JSONArray podcastJSONArray = response.getJSONArray("podcasts");
                            for (int i = 0; i < podcastJSONArray.length(); i++) {
                                JSONObject podcastJSONObject = podcastJSONArray.getJSONObject(i);
                                // Each field starts at a default so a podcast lacking a key is
                                // still built. A key present with the wrong type throws
                                // JSONException, and because the catch wraps the whole loop, the
                                // entire page is dropped.
                                String subscriptionId = "";
                                String key = "";
                                boolean approved = false;
                                String title = "";
                                String description = "";
                                String language = "";
                                String author = "";
                                String imageUrl = "";
                                int podcastFavorites = 0;
                                long podcastCreateDate = 0;
                                String[] categories = new String[0];

                                // pod_id becomes the Podcast's first argument and link its second;
                                // is_public fills the approved argument.
                                if (podcastJSONObject.has("pod_id")) { subscriptionId = podcastJSONObject.getString("pod_id"); }
                                if (podcastJSONObject.has("link")) { key = podcastJSONObject.getString("link"); }
                                if (podcastJSONObject.has("is_public")) { approved = podcastJSONObject.getBoolean("is_public"); }
                                if (podcastJSONObject.has("title")) { title = podcastJSONObject.getString("title"); }
                                if (podcastJSONObject.has("description")) { description = podcastJSONObject.getString("description"); }
                                if (podcastJSONObject.has("language")) { language = podcastJSONObject.getString("language"); }
                                if (podcastJSONObject.has("author")) { author = podcastJSONObject.getString("author"); }
                                if (podcastJSONObject.has("image_url")) { imageUrl = podcastJSONObject.getString("image_url"); }
                                if (podcastJSONObject.has("favorites")) { podcastFavorites = podcastJSONObject.getInt("favorites"); }
                                if (podcastJSONObject.has("create_date")) { podcastCreateDate = podcastJSONObject.getLong("create_date"); }
                                if (podcastJSONObject.has("categories")) {
                                    JSONArray categoriesJSONArray = podcastJSONObject.getJSONArray("categories");
                                    // Sized from the JSON array, so an empty categories array
                                    // gives a zero-length array, the same as the default when the
                                    // key is absent.
                                    categories = new String[categoriesJSONArray.length()];
                                    for (int j = 0; j < categoriesJSONArray.length(); j++) {
                                        categories[j] = categoriesJSONArray.getString(j);
                                    }
                                }

                                Podcast podcast = new Podcast(subscriptionId, key, approved, title, description, language, author, imageUrl, podcastFavorites, podcastCreateDate, categories);
                                podcastList.add(podcast); // add the podcast to the list
                            }
                        }
                        // context must be an Activity or this cast throws. The listener is skipped
                        // while that Activity is finishing, so a closing screen gets no update.
                        if (!((Activity) context).isFinishing()) { listener.onPodcasts(hasNext, podcastList); }
                    } catch (JSONException e) {
                        // Parse failures are only printed; the listener is not called, so the
                        // caller receives nothing for this request.
                        e.printStackTrace();
                    }},
                error -> {
                    // Network failures never reach the listener; the user sees a toast, and when
                    // ELer.isDebug is set the URL and Volley error are added and also printed.
                    if (ELer.DEBUG) {
                        String msg = UiUtils.getString2(R.string.network_unavailable) + " " + requestUrl + " " + error.toString();
                        System.out.println("Req Error: " + msg);
                        UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                    }
                }) {
            // Volley asks for headers when it sends the request, so AuthManager.getIpa is read at
            // send time, after any token fetch above has finished.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization",  "Bearer " + AuthManager.getIpa(context));
                return headers;
            }
        };

        // Only queues the request; the method returns before any reply arrives.
        ELer.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same token gating as listPodcasts; on a fetchToken error only a toast is shown and
     * listener.err is not called.
     */
    public static void getPodcastDetail(final Context context, final String link, final PodcastLoadListener listener) {
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    requestPodcastDetail(context, link, listener);
                }

                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            requestPodcastDetail(context, link, listener);
        }
    }

    /**
     * Posts the link as JSON and turns the reply into either listener.err or a Podcast with its
     * episodes. Network failures are reported through listener.err with the network-unavailable
     * text.
     */
    private static void requestPodcastDetail(final Context context, final String link, final PodcastLoadListener listener) {
        JSONObject jsonBody = new JSONObject();
        // A put failure is only printed and the request is still sent.
        try {
            jsonBody.put("link", link);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = ApiConfig.apiBaseUrl + "/podcast/detail";

        // Method 1 is POST.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1 /* POST */, url, jsonBody,
                response -> {
                    try {
                        // A type key marks a status reply instead of podcast data. A type other
                        // than error is dropped without any callback, and a missing code makes
                        // getInt throw into the catch.
                        if (response.has("type")) {
                            String type = response.getString("type");
                            int code = response.getInt("code");
                            String message = ErrorMessages.podcastToTextMessage(code);

                            if (type.equals("error")) {
                                listener.err(message);
                            }
                        } else {
                            Podcast podcast;
                            List<Episode> mItems = new ArrayList<>();
                            String subscriptionId = "";
                            String title = "";
                            String description = "";
                            String language = "";
                            String author = "";
                            String imageUrl = "";
                            long createDate = 0;

                            if (response.has("pod_id")) { subscriptionId = response.getString("pod_id"); }
                            if (response.has("title")) { title = response.getString("title"); }
                            if (response.has("description")) { description = response.getString("description"); }
                            if (response.has("language")) { language = response.getString("language"); }
                            if (response.has("author")) { author = response.getString("author"); }
                            if (response.has("image_url")) { imageUrl = response.getString("image_url"); }
                            if (response.has("create_date")) { createDate = response.getLong("create_date"); }

                            // The Podcast is built from the requested link, not from the reply,
                            // with approved false, favorites 0 and null categories, because this
                            // endpoint's fields are not read for those.
                            podcast = new Podcast(subscriptionId, link, false, title, description, language, author, imageUrl, 0, createDate, null);

                            // The listener is only called inside this branch: a reply without
                            // items never reaches it, while an empty items array delivers the
                            // podcast with an empty list.
                            if (response.has("items")) {
                                JSONArray jsonArray = response.getJSONArray("items");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String eTitle = "";
                                    // published, length and duration are kept as raw strings; no
                                    // date or number parsing happens here.
                                    String eCreateDate = "";
                                    String eUrl = "";
                                    String eType = "";
                                    String eLength = "";
                                    String eDuration = "";

                                    if (jsonObject.has("title")) { eTitle = jsonObject.getString("title"); }
                                    if (jsonObject.has("published")) { eCreateDate = jsonObject.getString("published"); }
                                    if (jsonObject.has("url")) { eUrl = jsonObject.getString("url"); }
                                    if (jsonObject.has("type")) { eType = jsonObject.getString("type"); }
                                    if (jsonObject.has("length")) { eLength = jsonObject.getString("length"); }
                                    if (jsonObject.has("duration")) { eDuration = jsonObject.getString("duration"); }

                                    Episode episode = new Episode(eTitle, eCreateDate, eUrl, eType, eLength, eDuration);
                                    mItems.add(episode);
                                }

                                // Same Activity cast and isFinishing guard as in requestPodcasts.
                                if (!((Activity) context).isFinishing()) { listener.onPodcastLoaded(podcast, mItems); }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> listener.err(UiUtils.getString2(R.string.network_unavailable))) {
            // Same bearer header as requestPodcasts, read when Volley sends the request.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization",  "Bearer " + AuthManager.getIpa(context));
                return headers;
            }
        };

        ELer.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same token gating as listPodcasts, leading to requestPodcast.
     */
    public static void getPodcast(final Context context, final String link, final PodcastCallback callback) {
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    requestPodcast(context, link, callback);
                }

                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            requestPodcast(context, link, callback);
        }
    }

    /**
     * Does not use the Volley queue: an OkHttp call is made inside the lambda passed to map. Every
     * fetch or parse failure turns into an empty JSONObject, which onNext ignores, so callback
     * hears nothing on failure.
     */
    private static void requestPodcast(final Context context, final String link, final PodcastCallback callback) {
        // link is percent-encoded before it goes into the query string.
        final String url = ApiConfig.apiBaseUrl + "/podcast?link=" + Uri.encode(link);
        Observable.just(url)
                .map(s -> {
                    try {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .addHeader("Authorization", "Bearer " + AuthManager.getIpa(context))
                                .build();

                        Response response;
                        try {
                            // FirebasePerfOkHttpClient.execute wraps the synchronous Call.execute
                            // so that Firebase Performance records the request.
                            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Only runs when ELer.isDebug is set; otherwise an IO failure produces
                            // no message at all.
                            if (ELer.DEBUG) {
                                final String errStr = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + e.toString();
                                System.out.println("Req Error: " + errStr);
                                UiUtils.showToast(errStr, Toast.LENGTH_SHORT);
                            }
                            return new JSONObject();
                        }

                        // The HTTP status is not checked, so any body is parsed. A non-JSON body
                        // makes the JSONObject constructor throw, and the outer catch returns an
                        // empty object.
                        String jsonString = response.body().string();
                        return new JSONObject(jsonString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return new JSONObject();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JSONObject>() {
                    @Override
                    public void onNext(JSONObject response) {
                        // An empty object is the failure signal from the lambda above, so nothing
                        // is reported; a genuine {} reply is treated the same way.
                        if (response.length() == 0) { return; }
                        try {
                            // Only type error calls callback.err; any other status type is
                            // dropped.
                            if (response.has("type")) {
                                String type = response.getString("type");
                                int code = response.getInt("code");
                                String message = ErrorMessages.podcastToTextMessage(code);

                                if (type.equals("error")) {
                                   callback.err(message);
                                }
                            } else {
                                Podcast podcast;
                                String podcastId = "";
                                // This local shadows the link parameter, so the Podcast gets the
                                // reply's link, or an empty string if the reply has none.
                                String link = "";
                                boolean approved = false;
                                String title = "";
                                String description = "";
                                String language = "";
                                String author = "";
                                String imageUrl = "";
                                int favorites = 0;
                                long createDate = 0;
                                String[] categories = new String[0];

                                if (response.has("pod_id")) { podcastId = response.getString("pod_id"); }
                                if (response.has("link")) { link = response.getString("link"); }
                                if (response.has("is_public")) { approved = response.getBoolean("is_public"); }
                                if (response.has("title")) { title = response.getString("title"); }
                                if (response.has("description")) { description = response.getString("description"); }
                                if (response.has("language")) { language = response.getString("language"); }
                                if (response.has("author")) { author = response.getString("author"); }
                                if (response.has("image_url")) { imageUrl = response.getString("image_url"); }
                                if (response.has("favorites")) { favorites = response.getInt("favorites"); }
                                if (response.has("create_date")) { createDate = response.getLong("create_date"); }
                                if (response.has("categories")) {
                                    JSONArray jsonArray = response.getJSONArray("categories");
                                    categories = new String[jsonArray.length()];
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        categories[i] = jsonArray.getString(i);
                                    }
                                }

                                podcast = new Podcast(podcastId, link, approved, title, description, language, author, imageUrl, favorites, createDate, categories);
                                // Podcasts with is_public false or absent are dropped silently:
                                // neither onPodcast nor err is called.
                                if (approved) {
                                    if (!((Activity) context).isFinishing()) { callback.onPodcast(podcast); }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Both of these overrides are empty, so all reporting happens in onNext.
                    @Override
                    public void onComplete() {}

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Write calls go through LoginChecker: when the session is expiring soon, ensureSession runs
     * first and its failure message goes straight to callback.err.
     */
    public static void subscribe(final Context context, final String link, final SubscribeCallback callback) {
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    requestSubscribe(context, link, callback);
                }

                @Override
                public void err(String message) {
                    callback.err(message);
                }
            });
        } else {
            requestSubscribe(context, link, callback);
        }
    }

    /**
     * Posts link and user_id to /podcast. No getHeaders override is added, so only Volley's
     * default headers are sent.
     */
    private static void requestSubscribe(final Context context, final String link, final SubscribeCallback callback) {
        JSONObject jsonBody = new JSONObject();
        // account is dereferenced below without a null check, so a stored account must exist
        // before this runs.
        UserProfile account = NetworkUtils.getAccount(context);

        try {
            jsonBody.put("link", link);
            jsonBody.put("user_id", account.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = ApiConfig.apiBaseUrl + "/podcast";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1 /* POST */, url, jsonBody,
                response -> {
                    try {
                        if (response.has("type")) {
                            String type = response.getString("type");
                            int code = response.getInt("code");
                            // Uses podcastMessage rather than the podcastToTextMessage of the read
                            // paths. A reply without type, or a type other than error or ok,
                            // leaves callback silent.
                            String message = ErrorMessages.podcastMessage(code);

                            if (type.equals("error")) {
                                // Both outcomes are guarded by the same Activity isFinishing
                                // check, so context must be an Activity.
                                if (!((Activity) context).isFinishing()) { callback.err(message); }
                            }
                            else if (type.equals("ok")) {
                                if (!((Activity) context).isFinishing()) { callback.suc(); }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Network failures only toast; callback.err is not called for them.
                    if (ELer.DEBUG) {
                        String msg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + msg);
                        UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                    }
                });

        ELer.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Checks the top-level part of a MIME type. Example: "video/mp4" splits to "video" and "mp4",
     * giving true; "audio/mpeg" gives false; an empty string splits to one empty element and gives
     * false. mediaType must not be null.
     */
    public static boolean isVideo(String mediaType) {
        String[] list = mediaType.split("/");
        return list[0].equals("video");
    }

    /**
     * After ensureSession succeeds, the bearer value passed on is NetworkUtils.getSessionId, not
     * the ipa argument; otherwise ipa is used as given.
     */
    public static void disfavor(final Context context, final String ipa, final String link, final UnsubscribeResultListener listener) {
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    String sessionId = NetworkUtils.getSessionId(context);
                    requestDisfavor(context, sessionId, link, listener);
                }

                @Override
                public void err(String message) {
                    listener.err(message);
                }
            });
        } else {
            requestDisfavor(context, ipa, link, listener);
        }
    }

    /**
     * Sends link with PUT, method 2. On an ok reply it refetches the account, and listener.suc
     * runs only after AccountFetcher.fetchAccount completes.
     */
    private static void requestDisfavor(final Context context, final String ipa, final String link, final UnsubscribeResultListener listener) {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("link", link);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = ApiConfig.apiBaseUrl + "/podcast/disfavor";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(2 /* PUT */, url, jsonBody,
                response -> {
                    try {
                        if (response.has("type")) {
                            String type = response.getString("type");
                            int code = response.getInt("code");
                            final String message = ErrorMessages.podcastMessage(code);

                            // err here has no isFinishing guard, unlike suc below.
                            if (type.equals("error")) {
                                listener.err(message);
                            }
                            else if (type.equals("ok")) {
                                // The refetch uses the current session id, not the ipa used in the
                                // header. If the refetch fails, only a toast is shown and
                                // listener.suc is never called, even though the server replied ok.
                                AccountFetcher.fetchAccount(context, NetworkUtils.getSessionId(context), new AccountCallback() {
                                    @Override
                                    public void onComplete() {
                                        if (!((Activity) context).isFinishing()) { listener.suc(message); }
                                    }

                                    @Override
                                    public void onError(String message) {
                                        // This message parameter shadows the outer status text, so
                                        // the toast shows the fetch error.
                                        UiUtils.showToast(message, Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Network failures only toast; listener.err is not called for them.
                    if (ELer.DEBUG) {
                        String msg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + msg);
                        UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                    }
                }) {
            // The bearer value is the ipa argument captured when the request was built, not a
            // fresh AuthManager.getIpa read.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization",  "Bearer " + ipa);
                return headers;
            }
        };

        ELer.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same flow as disfavor for the favorite endpoint, including passing the session id as the
     * bearer value after ensureSession.
     */
    public static void favorite(final Context context, final String ipa, final String link, final SubscribeResultListener listener) {
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    final String sessionId = NetworkUtils.getSessionId(context);
                    requestFavorite(context, sessionId, link, listener);
                }

                @Override
                public void err(String message) {
                    listener.err(message);
                }
            });
        } else {
            requestFavorite(context, ipa, link, listener);
        }
    }

    /**
     * Same steps as requestDisfavor against /podcast/favorite: PUT with link, account refetch on
     * ok, then listener.suc with the status text.
     */
    private static void requestFavorite(final Context context, final String ipa, final String link, final SubscribeResultListener listener) {
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("link", link);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = ApiConfig.apiBaseUrl + "/podcast/favorite";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(2 /* PUT */, url, jsonBody,
                response -> {
                    try {
                        if (response.has("type")) {
                            String type = response.getString("type");
                            int code = response.getInt("code");
                            final String message = ErrorMessages.podcastMessage(code);

                            if (type.equals("error")) {
                                listener.err(message);
                            }
                            else if (type.equals("ok")) {
                                // As in requestDisfavor, success is reported only once the account
                                // refetch completes.
                                AccountFetcher.fetchAccount(context, NetworkUtils.getSessionId(context), new AccountCallback() {
                                    @Override
                                    public void onComplete() {
                                        if (!((Activity) context).isFinishing()) { listener.suc(message); }
                                    }

                                    @Override
                                    public void onError(String message) {
                                        // A failed refetch only toasts its own message; listener
                                        // hears nothing.
                                        UiUtils.showToast(message, Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Network failures only toast; listener.err is not called for them.
                    if (ELer.DEBUG) {
                        String msg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + msg);
                        UiUtils.showToast(msg, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Bearer value comes from the ipa argument, which after ensureSession is the
                // session id.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization",  "Bearer " + ipa);
                return headers;
            }
        };

        ELer.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
