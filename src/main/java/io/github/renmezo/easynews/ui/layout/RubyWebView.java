/*
 * Shows article bodies, titles and dictionary words as HTML pages built with j2html and loaded
 * from memory. Each public setter turns its string into a Tag through NHKHtmlParser, wraps it in a
 * full page with buildHTML, sets a default font size and loads the page. Relative resources
 * resolve against the app's asset folder. Every constructor calls init, which turns off
 * JavaScript, zoom, caching, saved form data and the network flag, and makes the background
 * transparent.
 */
package io.github.renmezo.easynews.ui.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.nhk.NHKHtmlParser;
import io.github.renmezo.easynews.utils.NHKUtils;

import j2html.tags.Tag;

import static j2html.TagCreator.body;
import static j2html.TagCreator.div;
import static j2html.TagCreator.head;
import static j2html.TagCreator.html;
import static j2html.TagCreator.link;
import static j2html.TagCreator.meta;
import static j2html.TagCreator.p;

public class RubyWebView extends WebView
{
    /**
     * Base URL passed to every loadDataWithBaseURL call, so the relative "common.css" link
     * resolves to the stylesheet in the app's assets.
     */
    private static final String ASSET_BASE_URL = "file:///android_asset/";

    public RubyWebView(Context context)
    {
        super(context);
        init();
    }

    public RubyWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RubyWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public RubyWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Wraps the given content in a page whose head links common.css and sets a device-width
     * viewport, then renders it to a string.
     */
    private String buildHTML(Tag content)
    {
        return html()
                .with(head().with(
                        meta().withContent("text/html, charset=utf-8"),
                        meta().withName("viewport").withContent("width=device-width"),
                        link()
                                .withRel("stylesheet")
                                .withType("text/css")
                                .withHref("common.css")),
                        body().with(content))
                .render();
    }

    private void init()
    {
        WebSettings settings = getSettings();

        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(false);
        settings.setLoadWithOverviewMode(false);
        // With a wide viewport, the page's width=device-width meta tag makes layout follow the
        // screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pages are only ever supplied as strings plus local assets, so the view is told no
        // network is available.
        this.setNetworkAvailable(false);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        // A plain WebViewClient keeps any link that is followed inside this view instead of
        // handing it to an external browser.
        this.setWebViewClient(new WebViewClient());
    }

    public void setDetailContent(String newsAudioContent)
    {
        SharedPreferences sharedPreference = NHKUtils.getSharedPreference(NHKUtils.getString(R.string.settings_shared_pref_name));

        String hide_hiragana_value = sharedPreference.getString(NHKUtils.getString(R.string.pref_key_hide_hiragana), NHKUtils.getString(R.string.pref_hide_hiragana_default));
        // The hide-hiragana setting has three outcomes. "always" gives false/false, so readings
        // are hidden even on first sight. "after first seen" gives true/true. Any other stored
        // value gives true/false, so readings stay shown.
        boolean don_hide_hiragana_on_first_seen = !hide_hiragana_value.equals(NHKUtils.getString(R.string.pref_hide_hiragana_always));
        boolean hide_hiragana_after_first_seen = hide_hiragana_value.equals(NHKUtils.getString(R.string.pref_hide_hiragana_after_first_seen));
        boolean colorize_nouns = sharedPreference.getBoolean(NHKUtils.getString(R.string.pref_key_colorize_nouns), false);

        // The font size is stored as a string, so a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int fontSize = Integer.parseInt(sharedPreference.getString(NHKUtils.getString(R.string.pref_key_fontsize), NHKUtils.getString(R.string.pref_fontsize_default)));

        loadDataWithBaseURL(ASSET_BASE_URL, buildHTML(NHKHtmlParser.detailContentToTag(newsAudioContent, new NHKHtmlParser.RubySettings(don_hide_hiragana_on_first_seen, hide_hiragana_after_first_seen, colorize_nouns))), "text/html; charset=utf-8", null, null);

        // Replaces the default size that an earlier title or dictionary call left behind (20 or
        // 18) with the user's chosen size.
        getSettings().setDefaultFontSize(fontSize);

    }

    public void setDetailTitle(String title)
    {
        String html = buildHTML(div().withClass("center").with(
                p().withClass("white").with(NHKHtmlParser.detailTitleToTag(title))
        ));
        // Titles use a fixed size of 20, whatever the font size preference says.
        getSettings().setDefaultFontSize(20);
        loadDataWithBaseURL(ASSET_BASE_URL, html, "text/html; charset=utf-8", null, null);
    }

    public void setDicContent(String word)
    {
        // A dictionary word goes through the same converter as a top-news title, but without the
        // centering div, and at size 18.
        String html = buildHTML(NHKHtmlParser.topNewsTitleToTag(word));
        getSettings().setDefaultFontSize(18);
        loadDataWithBaseURL(ASSET_BASE_URL, html, "text/html; charset=utf-8", null, null);
    }

    /**
     * Changes only the default font size and leaves the loaded page as it is.
     */
    public void setTextSize(int size)
    {
        getSettings().setDefaultFontSize(size);
    }

    public void setTopNewsTitle(String title)
    {
        String html = buildHTML(div().withClass("center").with(NHKHtmlParser.topNewsTitleToTag(title)));
        getSettings().setDefaultFontSize(20);
        loadDataWithBaseURL(ASSET_BASE_URL, html, "text/html; charset=utf-8", null, null);
    }
}
