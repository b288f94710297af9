/*
 * Turns a JSON array of channel objects into a list of Channel in array order, using a default for
 * each absent key. When has_logo is set, the logo URL is rebuilt from the channel id. Any
 * JSONException throws away the whole list and the method returns null. ChannelListLoader passes
 * each page's "channels" array here.
 */
package io.github.renmezo.easynews.f.feed.channel;

import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.api.message.ApiConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelParser {

    /**
     * An empty array gives an empty list; a parse error gives null rather than a partial list.
     */
    public static ArrayList<Channel> parseChannels(JSONArray channelsArray){
        try {
            // 创建一个列表来存储解析后的Channel对象
            ArrayList<Channel> channels = new ArrayList<>();

            for (int i = 0; i < channelsArray.length(); i++) {

                // An element that is not an object throws JSONException and ends parsing for the
                // whole array.
                JSONObject channelObject = channelsArray.getJSONObject(i);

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

                if(channelObject.has("id")){
                    id = channelObject.getString("id");
                }
                if(channelObject.has("title")){
                    title = channelObject.getString("title");
                }
                if(channelObject.has("description")){
                    description = channelObject.getString("description");
                }
                if(channelObject.has("has_logo")){
                    has_logo = channelObject.getBoolean("has_logo");
                }
                if(channelObject.has("show_summary")){
                    show_summary = channelObject.getBoolean("show_summary");
                }
                if(channelObject.has("user_id")){
                    user_id = channelObject.getString("user_id");
                }
                if(channelObject.has("create_date")){
                    create_date = channelObject.getLong("create_date");
                }
                if(channelObject.has("update_date")){
                    update_date = channelObject.getLong("update_date");
                }
                if(channelObject.has("is_public")){
                    is_public = channelObject.getBoolean("is_public");
                }
                if(channelObject.has("logo_url")){
                    logo_url = channelObject.getString("logo_url");
                }
                if (channelObject.has("has_tags")){
                    has_tags = channelObject.getBoolean("has_tags");
                    // Tags are read only when has_tags is true and "tags" exists; otherwise the
                    // empty array stays.
                    if(has_tags && channelObject.has("tags")){
                        JSONArray tagsArray = channelObject.getJSONArray("tags");

                        tags = new String[tagsArray.length()];

                        for(int j = 0; j < tagsArray.length(); j++) {
                            tags[j] = tagsArray.getString(j);
                        }
                    }
                }

                if(channelObject.has("followers")){
                    // getInt throws on a value that cannot be converted, and the whole list is
                    // lost.
                    followers = channelObject.getInt("followers");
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

                // The parsed has_logo flag decides whether the received logo_url is overwritten
                // with channelBaseUrl, the channel id and "logo.png".
                if(has_logo){
                    channel.setLogoUrl( ApiConfig.channelBaseUrl+"/"+channel.getId()+"/logo.png");
                }

                channels.add(channel);
            }

            return channels;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException, so callers must handle a null result.
        return null;
    }
}
