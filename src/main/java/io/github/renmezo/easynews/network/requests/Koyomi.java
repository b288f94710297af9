/*
 * NHK's almanac (koyomi.json): for each day, a few lines (season, festivals, anniversaries). The
 * JSON nests year, month and day keys without leading zeros down to an array of strings:
 * {"2024": {"5": {"1": ["...", "..."]}}}.
 */
package io.github.renmezo.easynews.network.requests;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Koyomi {
    private final JSONObject data;

    public Koyomi(JSONObject data) {
        this.data = data;
    }

    /** The day's lines, or null when the almanac has none for that day. */
    public List<String> getDayInfo(int year, int month, int day) {
        JSONObject months = data.optJSONObject(String.valueOf(year));
        JSONObject days = months == null ? null : months.optJSONObject(String.valueOf(month));
        JSONArray lines = days == null ? null : days.optJSONArray(String.valueOf(day));
        if (lines == null || lines.length() == 0) {
            return null;
        }
        List<String> info = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            info.add(lines.optString(i));
        }
        return info;
    }
}
