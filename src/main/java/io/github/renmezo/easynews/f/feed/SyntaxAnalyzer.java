/*
 * Word analysis of a feed article and the pages that show analysed HTML. analyze sends the title,
 * summary and content (their ruby readings stripped) to POST /syntax/news -> {title, summary,
 * content}, each {html, tokens} as MecabService gets it, and hands back the three HTML texts and
 * the three word maps in that order. toHtml, analyzeTitle, analyzeSummary and analyzeContent wrap
 * analysed HTML in a page for a RubyWebView (the words' links in green, text light in night mode).
 */
package io.github.renmezo.easynews.f.feed;

import android.content.Context;

import com.android.volley.Request;

import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.dictionary.HtmlCleaner;
import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class SyntaxAnalyzer {

    public interface SyntaxCallback {
        void onSyntaxError();

        void onSyntaxAnalyzed(String[] analyzedHtml, ArrayList<Map<String, HtmlCleaner>> metadataMap);
    }

    public static void analyze(Context context, String title, String summary, String content, SyntaxCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("title", title);
            body.put("summary", summary);
            body.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GoogleLanguageUtils.send(context, Request.Method.POST, "/syntax/news", body, response -> {
            String[] keys = {"title", "summary", "content"};
            String[] html = new String[3];
            ArrayList<Map<String, HtmlCleaner>> metadata = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                JSONObject part = response.optJSONObject(keys[i]);
                if (part == null) {
                    callback.onSyntaxError();
                    return;
                }
                html[i] = part.optString("html");
                metadata.add(HtmlCleaner.fromTokens(part.optJSONObject("tokens")));
            }
            callback.onSyntaxAnalyzed(html, metadata);
        }, callback::onSyntaxError);
    }

    /** A page of analysed plain text (the syntax sheet). */
    public static String toHtml(String analyzedHtml) {
        return page("font-size:18px; line-height:2;", analyzedHtml);
    }

    public static String analyzeTitle(String analyzedHtml) {
        return page("font-size:20px; font-weight:bold; line-height:1.6;", analyzedHtml);
    }

    public static String analyzeSummary(String analyzedHtml) {
        return page(UiUtils.isNightMode() ? "font-size:14px; background-color:#595959; padding:2px 4px; line-height:1.8;"
                : "font-size:14px; background-color:#f2f2f2; color:#737373; padding:2px 4px; line-height:1.8;", analyzedHtml);
    }

    public static String analyzeContent(String analyzedHtml) {
        return page("font-size:16px; text-align:justify; line-height:2;", analyzedHtml);
    }

    private static String page(String style, String analyzedHtml) {
        String inner = Jsoup.parse(analyzedHtml).body().html();
        String color = UiUtils.isNightMode() ? "color:#d8d8d8;" : "";
        return "<html><meta name=\"viewport\" content=\"width=device-width\" /><style>body {margin:0px; " + color + style
                + "} a {color:#00b85e; text-decoration:none;} img, iframe, table {max-width:100%; height:auto;}</style><body>"
                + inner + "</body></html>";
    }
}
