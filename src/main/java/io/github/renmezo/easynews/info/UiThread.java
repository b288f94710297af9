/*
 * Queries the update info endpoint for two purposes. checkForUpdate compares the server version
 * with the app version built into isNewerVersion and fires its listener only when the server is
 * ahead, and loadUpdateNotes parses per-language release notes into ReleaseNotes. Both send a
 * Volley GET on the shared ELer queue and return immediately. Network failures show a toast and
 * malformed bodies are logged; loadUpdateNotes also passes both to onError.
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

public class UiThread {
    public static void checkForUpdate(UpdateAvailableListener listener) {
        String url = ApiConfig.apiBaseUrl + "/info/update";
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A body without version, such as an error envelope, is ignored with
                            // no callback.
                            if (response.has("version")) {
                                String version = response.getString("version");
                                // The listener is called only for a strictly newer version; equal
                                // or older versions produce no callback.
                                if (isNewerVersion(version)) {
                                    listener.onUpdateAvailable();
                                }
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Debug builds show and print the URL and the error text; release builds
                        // show only the network message.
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
                    }
                }
        );
        ELer.getInstance().addToRequestQueue(request);
    }

    /**
     * Compares dot-separated numeric parts left to right against the app version, treating missing
     * parts as 0. Examples: 13.10.0 is newer because 10 > 3 at the second part, 13.3 equals 13.3.0
     * and gives false, and 13.2.9 gives false at the second part. Each part must be a plain
     * integer, or Integer.parseInt throws NumberFormatException, which onResponse catches and
     * logs.
     */
    private static boolean isNewerVersion(String serverVersion) {
        String[] serverVersionArray = serverVersion.split("\\.");
        // The app version is a literal here, and VersionMigrator compares against the same string,
        // so both must change together.
        String[] appVersionArray = "13.3.0".split("\\.");
        int length = Math.max(serverVersionArray.length, appVersionArray.length);
        for (int i = 0; i < length; i++) {
            int serverPart = i < serverVersionArray.length ? Integer.parseInt(serverVersionArray[i]) : 0;
            int appPart = i < appVersionArray.length ? Integer.parseInt(appVersionArray[i]) : 0;
            int comparison = Integer.valueOf(serverPart).compareTo(appPart);
            if (comparison > 0) {
                return true;
            } else if (comparison < 0) {
                return false;
            }
        }
        // All parts equal means the same version, which does not count as newer.
        return false;
    }

    /**
     * Uses the same endpoint as checkForUpdate but reads the full notes; a type key marks an error
     * envelope, and only type error calls onError.
     */
    public static void loadUpdateNotes(UpdateNotesListener listener) {
        String url = ApiConfig.apiBaseUrl + "/info/update";
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("type")) {
                                // error
                                String message = ErrorMessages.appSettingsMessage(
                                        response.getInt("code"));
                                switch (response.getString("type")) {
                                    case "error":
                                        listener.onError(message);
                                        break;
                                }
                            } else {
                                String version = response.getString("version");

                                JSONArray updatesArray = response.getJSONArray("updates");
                                Map<String, ArrayList<String>> updateNotesMap = new HashMap<>();

                                for (int i = 0; i < updatesArray.length(); i++) {
                                    JSONObject updateObject = updatesArray.getJSONObject(i);
                                    String languageCode = updateObject.getString("language_code");
                                    // Each entry starts a fresh list, so a repeated language_code
                                    // replaces the earlier notes: two en entries holding [a] and
                                    // then [b] leave en mapped to [b].
                                    updateNotesMap.put(languageCode, new ArrayList<>());

                                    // The nested array is also named updates; each element is read
                                    // as a string and appended in order.
                                    JSONArray notesArray = updateObject.getJSONArray("updates");
                                    for (int j = 0; j < notesArray.length(); j++) {
                                        updateNotesMap.get(languageCode).add(notesArray.getString(j));
                                    }
                                }

                                ReleaseNotes releaseNotes = new ReleaseNotes(version, updateNotesMap);

                                // Called only after all entries have parsed; a JSONException
                                // anywhere is logged and passed to onError.
                                listener.onLoaded(releaseNotes);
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
        // Queued like checkForUpdate; loading the notes and checking for updates are separate
        // requests.
        ELer.getInstance().addToRequestQueue(request);
    }

    public interface UpdateAvailableListener {
        void onUpdateAvailable();
    }

    public interface UpdateNotesListener {
        void onLoaded(ReleaseNotes releaseNotes);

        void onError(String message);
    }
}
