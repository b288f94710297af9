/*
 * One dictionary entry of a DictionaryService lookup: the dictionary it comes from, the headword
 * (with its reading) and its senses. JSON keys: dictionary, word, explanations.
 */
package io.github.renmezo.easynews.dictionary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordEntry {
    private final String dictionary;
    private final String word;
    private final ArrayList<Explanation> explanations = new ArrayList<>();

    WordEntry(JSONObject json) {
        dictionary = json.optString("dictionary");
        word = json.optString("word");
        JSONArray array = json.optJSONArray("explanations");
        for (int i = 0; array != null && i < array.length(); i++) {
            explanations.add(new Explanation(array.optJSONObject(i)));
        }
    }

    public String getDictionary() {
        return dictionary;
    }

    public String getWord() {
        return word;
    }

    public ArrayList<Explanation> getExplanations() {
        return explanations;
    }
}
