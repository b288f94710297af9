/*
 * NHK's almanac (koyomi.json): for some days, a few lines (season, festivals, anniversaries), as
 * {"days": [{"date": "2026-01-01", "info": ["...", "..."]}, ...]}.
 */
package io.github.renmezo.easynews.network.requests;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Koyomi {
    private final JSONObject data;

    public Koyomi(JSONObject data) {
        this.data = data;
    }

    /** The day's lines, or null when the almanac has none for that day. */
    public List<String> getDayInfo(int year, int month, int day) {
        String date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        JSONArray days = data.optJSONArray("days");
        for (int i = 0; days != null && i < days.length(); i++) {
            JSONObject entry = days.optJSONObject(i);
            JSONArray lines = entry == null ? null : entry.optJSONArray("info");
            if (date.equals(entry == null ? null : entry.optString("date")) && lines != null && lines.length() > 0) {
                List<String> info = new ArrayList<>();
                for (int j = 0; j < lines.length(); j++) {
                    info.add(lines.optString(j));
                }
                return info;
            }
        }
        return null;
    }
}
