/*
 * One sense of a dictionary entry: its definition in Japanese, Chinese and English, and its example
 * sentences in the same three languages (the Chinese and English lists, when not empty, follow the
 * Japanese one line by line). JSON keys: ja, zh, en, ja_examples, zh_examples, en_examples.
 */
package io.github.renmezo.easynews.dictionary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Explanation {
    private final String japaneseDefinition;
    private final String chineseDefinition;
    private final String englishDefinition;
    private final ArrayList<String> japaneseExamples;
    private final ArrayList<String> chineseExamples;
    private final ArrayList<String> englishExamples;

    Explanation(JSONObject json) {
        japaneseDefinition = json.optString("ja");
        chineseDefinition = json.optString("zh");
        englishDefinition = json.optString("en");
        japaneseExamples = strings(json.optJSONArray("ja_examples"));
        chineseExamples = strings(json.optJSONArray("zh_examples"));
        englishExamples = strings(json.optJSONArray("en_examples"));
    }

    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public String getJapaneseDefinition() {
        return japaneseDefinition;
    }

    public String getChineseDefinition() {
        return chineseDefinition;
    }

    public String getEnglishDefinition() {
        return englishDefinition;
    }

    public ArrayList<String> getJapaneseExamples() {
        return japaneseExamples;
    }

    public ArrayList<String> getChineseExamples() {
        return chineseExamples;
    }

    public ArrayList<String> getEnglishExamples() {
        return englishExamples;
    }
}
