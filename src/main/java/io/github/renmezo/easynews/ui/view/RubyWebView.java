package io.github.renmezo.easynews.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView that shows a piece of HTML (ruby/furigana markup included) on a transparent background.
 * loadHtml runs onLoaded once the page has finished loading; callers then set their own link client.
 */
public class RubyWebView extends WebView {

    public RubyWebView(Context context) {
        super(context);
        init();
    }

    public RubyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    public void loadHtml(String html, final Runnable onLoaded) {
        setWebViewClient(new WebViewClient() {
            private boolean done;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!done) {
                    done = true;
                    onLoaded.run();
                }
            }
        });
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
