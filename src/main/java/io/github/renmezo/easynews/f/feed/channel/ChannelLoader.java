/*
 * Loads a single channel by id. The OkHttp call runs on an RxJava io thread, and the JSON is read
 * into a Channel on the main thread before being handed to the callback. The token step matches
 * ChannelListLoader: fetchToken runs first only when isTokenValid returns true. Any failure while
 * fetching or parsing the body turns into an empty JSONObject, which onNext treats as failure, so
 * the callback is simply not called.
 */
package io.github.renmezo.easynews.f.feed.channel;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.token.TokenManager;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelLoader {

    // 定义回调接口
    public interface ChannelCallback {
        /**
         * Receives the parsed channel, and only while the activity is not finishing.
         */
        void onChannelLoaded(Channel channel);
    }

    public static void fetchChannel(Context context, String channel_id, ChannelCallback callback){
        if(TokenManager.isTokenValid(context)){
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    requestChannel(context, channel_id, callback);
                }

                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            requestChannel(context, channel_id, callback);
        }
    }

    /**
     * This method is public, so calling it directly skips the token step in fetchChannel.
     */
    public static void requestChannel(Context context, String channel_id, ChannelCallback callback) {
        // The channel id is concatenated without URL encoding.
        String url = ApiConfig.apiBaseUrl+"/channel?channel_id="+channel_id;

        // The map ignores the value emitted by just and uses the captured url.
        Observable.just(url)
                .map(responseString -> {

                    try{
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder()
                                .url(url)
                                .addHeader("Authorization", "Bearer " + AuthManager.getIpa(context))
                                .build();
                        Response response = null;

                        // 执行GET请求
                        try {
                            // If execute throws IOException, response stays null and reading its
                            // body throws NullPointerException. The outer catch turns that into
                            // the empty object, so a network failure ends the same way as bad
                            // JSON.
                            response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // 获取响应内容
                        String jsonData = response.body().string();

                        // A body that is not a JSON object throws JSONException and also yields
                        // the empty object.
                        return new JSONObject(jsonData);

                    } catch (Exception e){

                        e.printStackTrace();

                        // The empty object is the failure signal checked in onNext, so a server
                        // reply of "{}" is handled the same way.
                        return new JSONObject();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JSONObject>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(JSONObject response) {
                        if(response.length() == 0){
                            //failed result
                            return;
                        }

                        try {

                            // These defaults stand when a key is absent; for example, a missing
                            // "followers" gives 0.
                            String id = "";
                            String title = "";
                            String description = "";
                            boolean has_logo = false;
                            boolean show_summary = false;
                            String user_id = "";
                            long create_date = 0L;
                            long update_date = 0L;
                            boolean is_public = false;
                            String logo_url = "";
                            boolean has_tags = false;
                            String[] tags = {};
                            int followers = 0;

                            if(response.has("id")){
                                id = response.getString("id");
                            }
                            if(response.has("title")){
                                title = response.getString("title");
                            }
                            if(response.has("description")){
                                description = response.getString("description");
                            }
                            if(response.has("has_logo")){
                                has_logo = response.getBoolean("has_logo");
                            }
                            if(response.has("show_summary")){
                                show_summary = response.getBoolean("show_summary");
                            }
                            if(response.has("user_id")){
                                user_id = response.getString("user_id");
                            }
                            if(response.has("create_date")){
                                create_date = response.getLong("create_date");
                            }
                            if(response.has("update_date")){
                                update_date = response.getLong("update_date");
                            }
                            if(response.has("is_public")){
                                is_public = response.getBoolean("is_public");
                            }
                            if(response.has("logo_url")){
                                logo_url = response.getString("logo_url");
                            }
                            if (response.has("has_tags")){
                                has_tags = response.getBoolean("has_tags");
                                // Tags are read only when has_tags is true and "tags" exists;
                                // otherwise the array stays empty, even if tags are present.
                                if(has_tags && response.has("tags")){
                                    JSONArray tagsArray = response.getJSONArray("tags");

                                    tags = new String[tagsArray.length()];

                                    for(int j = 0; j < tagsArray.length(); j++) {
                                        tags[j] = tagsArray.getString(j);
                                    }
                                }
                            }

                            if(response.has("followers")){
                                // A value of the wrong type throws JSONException, which is caught
                                // below, and the callback is skipped.
                                followers = response.getInt("followers");
                            }

                            Channel channel = new Channel(
                                    id,
                                    title,
                                    description,
                                    has_logo,
                                    show_summary,
                                    user_id,
                                    create_date,
                                    update_date,
                                    is_public,
                                    logo_url,
                                    has_tags,
                                    tags,
                                    followers
                            );

                            // When the channel has a logo, the server's logo_url is replaced by a
                            // path built from the channel id. For example, id "c7" gives
                            // channelBaseUrl + "/c7/logo.png".
                            if(channel.hasLogo()){
                                channel.setLogoUrl(ApiConfig.channelBaseUrl+"/"+channel.getId()+"/logo.png");
                            }

                            // The context is cast to Activity, so it must be one.
                            if (!((Activity) context).isFinishing()){
                                callback.onChannelLoaded(channel);
                            }

                        } catch (JSONException e) {
                            // A parse error delivers nothing to the caller.
                            e.printStackTrace();
                        }
                    }
                });
    }
}
