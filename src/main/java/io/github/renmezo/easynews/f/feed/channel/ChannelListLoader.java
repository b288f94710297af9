/*
 * Requests one page of public channels, sorted by a key and continuing after a base channel, and
 * hands the has_next flag and the parsed channels to a callback. When TokenManager.isTokenValid
 * returns true, fetchToken runs first and the request is sent from its success callback; otherwise
 * the request is sent at once. The Volley response is parsed by ChannelParser, and the callback is
 * skipped if the activity is finishing or the JSON fails to parse.
 */
package io.github.renmezo.easynews.f.feed.channel;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.token.TokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ChannelListLoader {

    /**
     * Called at most once per request, and only when the response parsed and the activity is not
     * finishing.
     */
    public interface ChannelListCallback {
        void onChannelsLoaded(boolean hasNext, ArrayList<Channel> channels);
    }

    /**
     * The base_* arguments describe where the previous page ended and are turned into query
     * parameters below.
     */
    public static void fetchChannelList(Context context,
                                        String sort_key,
                                        String base_channel_id,
                                        long base_update_date,
                                        int base_fan,
                                        ChannelListCallback callback){
        if(TokenManager.isTokenValid(context)){
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    sendChannelListRequest(context, sort_key, base_channel_id, base_update_date, base_fan, callback);
                }

                @Override
                public void onError() {
                    Toast.makeText(context, context.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            sendChannelListRequest(context, sort_key, base_channel_id, base_update_date, base_fan, callback);
        }
    }

    private static void sendChannelListRequest(Context context, String sort_key, String base_channel_id, long base_update_date, int base_fan, ChannelListCallback callback) {
        String base = "";

        // The channel id cursor is added only when it is non-empty; a null id would throw here.
        if(!base_channel_id.isEmpty()){
            base = "&channel_id="+base_channel_id;
        }

        // The date cursor is sent only with sort_key "update_date" and a non-zero date; the
        // followers cursor only with sort_key "followers" and base_fan of 0 or more, so -1 leaves
        // it out. For example, "followers" with id "x" and base_fan 5 gives
        // "&channel_id=x&followers=5".
        if(base_update_date != 0 && sort_key.equals("update_date")){
            base += "&update_date="+base_update_date;
        }

        if(base_fan >=0 && sort_key.equals("followers")){
            base += "&followers="+base_fan;
        }

        // All values are concatenated without URL encoding.
        String url = ApiConfig.apiBaseUrl+"/channels?sort_key="+sort_key+"&public=true&platform=google-play"+base;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                response -> {

                    try {

                        ArrayList<Channel> channels = new ArrayList<>();
                        boolean hasNext = false;

                        // Missing keys leave hasNext false and the list empty.
                        if(response.has("has_next")){
                            hasNext = response.getBoolean("has_next");
                        }

                        if(response.has("channels")){
                            // parseChannels returns null on a JSON error, and that null is what
                            // reaches the callback.
                            channels = ChannelParser.parseChannels(response.getJSONArray("channels"));
                        }

                        // The context is cast to Activity, so any other kind of context throws
                        // here.
                        if (!((Activity) context).isFinishing()) {
                            callback.onChannelsLoaded(hasNext, channels);
                        }

                    } catch (JSONException e) {
                        // A JSON error ends the request here, and the callback is never called.
                        e.printStackTrace();
                    }

                },
                error -> {

                    // With ELer.DEBUG set, the URL and error are printed and shown in the toast;
                    // otherwise only the generic message is shown.
                    boolean VERBOSE = ELer.DEBUG;
                    if(VERBOSE){
                        String error_log = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + error.toString();
                        System.out.println("Req Error: " + error_log);
                        UiUtils.showToast(error_log, Toast.LENGTH_SHORT);
                    } else {
                        UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                    }


                }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Headers are built when Volley asks for them, so the value from
                // AuthManager.getIpa is read at send time.
                headers.put("Authorization", "Bearer " + AuthManager.getIpa(context));
                return headers;
            }
        };

        ELer.getRequestQueue().add(jsonObjectRequest);

    }
}
