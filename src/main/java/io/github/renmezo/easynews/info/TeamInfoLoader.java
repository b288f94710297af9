/*
 * Fetches team information with a Volley GET on the shared ELer request queue and hands the parsed
 * TeamInfo to a TeamInfoListener. A JSON body that carries a type key is treated as an error
 * envelope and mapped to a message; any other body is parsed field by field into intros, members
 * and a TeamInfo. Network failures show a toast and are passed to onError, and a body that fails
 * to parse is logged and passed to onError.
 */
package io.github.renmezo.easynews.info;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamInfoLoader {

    public static void loadTeamInfo(TeamInfoListener listener) {
        String url = ApiConfig.apiBaseUrl + "/info/team";
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The presence of type, not its value, selects the error branch, and a
                            // type other than error then calls nothing.
                            if (response.has("type")) {
                                // error
                                String message = ErrorMessages.appSettingsMessage(
                                        response.getInt("code"));
                                // Only the literal type error reaches onError; the message was
                                // built from code before this switch, and a missing code throws
                                // JSONException before the switch is reached.
                                switch (response.getString("type")) {
                                    case "error":
                                        listener.onError(message);
                                        break;
                                }
                            } else {
                                String name = response.getString("name");
                                // logo must be present, because getString throws on a missing key,
                                // even though TeamInfo does not keep it.
                                String logo = response.getString("logo");

                                JSONArray introsArray = response.getJSONArray("intros");
                                Map<String, String> intros = new HashMap<>();
                                for (int i = 0; i < introsArray.length(); i++) {
                                    JSONObject introObject = introsArray.getJSONObject(i);
                                    String languageCode = introObject.getString("language_code");
                                    String intro = introObject.getString("intro");
                                    // A repeated language_code overwrites the earlier entry: [{en,
                                    // A}, {en, B}] leaves en mapped to B.
                                    intros.put(languageCode, intro);
                                }

                                JSONArray membersArray = response.getJSONArray("members");
                                ArrayList<TeamInfo.Member> members = new ArrayList<>();
                                // Members keep the array order, and each one needs both name and
                                // avatar_url, or the whole load stops at the catch.
                                for (int i = 0; i < membersArray.length(); i++) {
                                    JSONObject memberObject = membersArray.getJSONObject(i);
                                    String memberName = memberObject.getString("name");
                                    String avatarUrl = memberObject.getString("avatar_url");
                                    TeamInfo.Member member = new TeamInfo.Member(memberName, avatarUrl);
                                    members.add(member);
                                }

                                TeamInfo teamInfo = new TeamInfo(name, logo, intros, members);

                                // Reached only after every field has parsed, so a partial TeamInfo
                                // is never delivered.
                                listener.onLoaded(teamInfo);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Debug builds add the URL and the Volley error text to the toast and
                        // print them; release builds show only the network message.
                        if (ELer.DEBUG) {
                            String message = UiUtils.getString2(R.string.network_unavailable)
                                    + " " + url + " " +
                                    error.toString();
                            System.out.println(
                                    "Req Error: " + message
                            );
                            UiUtils.showToast(message, Toast.LENGTH_SHORT);
                        } else {
                            UiUtils.showToast(
                                    UiUtils.getString2(R.string.network_unavailable),
                                    Toast.LENGTH_SHORT);
                        }
                        listener.onError(UiUtils.getString2(R.string.network_unavailable));
                    }
                }
        );
        // The request is queued and the method returns at once; both listeners run later.
        ELer.getInstance().addToRequestQueue(request);
    }

    public interface TeamInfoListener {
        void onLoaded(TeamInfo teamInfo);

        void onError(String message);
    }
}
