/*
 * The analysis of one word of an analysed text (MecabService, SyntaxAnalyzer), as the IPADIC
 * analyser gives it: the word as written, its part of speech and three sub-categories, its
 * conjugation type and form, its base form, reading and pronunciation ("*" where there is none).
 * Parcelable, so that a word sheet can take it in its arguments. JSON keys: surface, pos, pos1,
 * pos2, pos3, conjugation_type, conjugation_form, base_form, reading, pronunciation.
 */
package io.github.renmezo.easynews.dictionary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HtmlCleaner implements Parcelable {
    private final String[] fields;

    private static final String[] KEYS = {"surface", "pos", "pos1", "pos2", "pos3", "conjugation_type",
            "conjugation_form", "base_form", "reading", "pronunciation"};

    HtmlCleaner(JSONObject json) {
        fields = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            fields[i] = json.optString(KEYS[i], "*");
        }
    }

    private HtmlCleaner(Parcel in) {
        fields = in.createStringArray();
    }

    /** The words of an analysis reply's "tokens" object, by their link id. */
    public static Map<String, HtmlCleaner> fromTokens(JSONObject tokens) {
        Map<String, HtmlCleaner> map = new HashMap<>();
        if (tokens != null) {
            for (Iterator<String> ids = tokens.keys(); ids.hasNext(); ) {
                String id = ids.next();
                map.put(id, new HtmlCleaner(tokens.optJSONObject(id)));
            }
        }
        return map;
    }

    public String getSurface() {
        return fields[0];
    }

    public String getPartOfSpeech() {
        return fields[1];
    }

    public String getSubcategory1() {
        return fields[2];
    }

    public String getSubcategory2() {
        return fields[3];
    }

    public String getSubcategory3() {
        return fields[4];
    }

    public String getConjugationType() {
        return fields[5];
    }

    public String getConjugationForm() {
        return fields[6];
    }

    public String getBaseForm() {
        return fields[7];
    }

    public String getReading() {
        return fields[8];
    }

    public String getPronunciation() {
        return fields[9];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(fields);
    }

    public static final Creator<HtmlCleaner> CREATOR = new Creator<HtmlCleaner>() {
        @Override
        public HtmlCleaner createFromParcel(Parcel in) {
            return new HtmlCleaner(in);
        }

        @Override
        public HtmlCleaner[] newArray(int size) {
            return new HtmlCleaner[size];
        }
    };
}
