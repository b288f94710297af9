/*
 * Shows a dialog with the translation of one news item, fetched over the network in the language
 * chosen in settings. newInstance stores the news id and text. onCreateView strips the dialog
 * frame and binds the views. onActivityCreated then builds the request, which needs those views to
 * exist. When the request queued on EasyNews completes, the response or an error message replaces
 * the progress layout.
 */
package io.github.renmezo.easynews.ui.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.github.renmezo.easynews.EasyNews;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.net.TranslationRequest;
import io.github.renmezo.easynews.utils.NHKUrls;
import io.github.renmezo.easynews.utils.NHKUtils;

public class TranslationDialogFragment extends DialogFragment {
    TextView resultView;
    TextView titleView;
    RelativeLayout processingLayout;

    /**
     * newsId forms the last path segment of the request URL.
     */
    String newsId;
    String text;

    public static TranslationDialogFragment newInstance(String newsId, String text) {
        TranslationDialogFragment fragment = new TranslationDialogFragment();

        fragment.newsId = newsId;
        fragment.text = text;
        Bundle args = new Bundle();
        args.putString("newsId", newsId);
        args.putString("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    private void translationRequest() {
        SharedPreferences sharedPreferences = NHKUtils.getSharedPreference(
                NHKUtils.getString(R.string.settings_shared_pref_name));

        final String language = sharedPreferences.getString(NHKUtils.getString(R.string.pref_key_translation),
                NHKUtils.getString(R.string.pref_translation_default));

        // Only "zh" and "en" set a title; any other language code leaves the layout's title text.
        if (language.equals("zh")) {
            titleView.setText("翻译:");
        } else if (language.equals("en")){
            titleView.setText("Translation:");
        }

        String font_size_string = sharedPreferences
                .getString(getString(R.string.pref_key_fontsize),
                        NHKUtils.getString(R.string.pref_fontsize_default));
        // The font-size preference is stored as a string and must parse as a whole number;
        // setTextSize treats it as scaled pixels.
        int font_size = Integer.parseInt(font_size_string);
        resultView.setTextSize(font_size);

        // For language "en" and newsId "abc", the URL is the translation prefix followed by
        // "en/abc.json".
        final String url = NHKUrls.prex_translation + language + "/" + newsId + ".json";

        TranslationRequest request =
                new TranslationRequest(url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Each "@" becomes a blank line plus a two-space indent, and the
                                // two spaces added below indent the first paragraph, so "A@B"
                                // shows as "  A", a blank line, then "  B".
                                response = response.replace("@", "\n\n  ");

                                //handler some news with html-style translation
                                if (language.equals("en")) {
                                    // Only English responses have these two HTML entities turned
                                    // back into quote characters.
                                    response = response.replace("&quot;", "\"").
                                            replace("&#39;", "'");
                                }

                                processingLayout.setVisibility(View.GONE);
                                resultView.setText("  " + response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On any failure a fixed message is shown and the progress layout
                                // hidden, so the dialog does not stay in its loading state.
                                resultView.setText("Oops ;x....");
                                processingLayout.setVisibility(View.GONE);
                            }
                        }
                );

        EasyNews.getInstance().add(request);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            newsId = getArguments().getString("newsId");
            text = getArguments().getString("text");
        }
        translationRequest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // requestFeature must be called before the content is added, which is why it comes before
        // inflating.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View v = inflater.inflate(R.layout.dialogfragment_translation, container);

        resultView = (TextView) v.findViewById(R.id.translation_result);
        titleView = (TextView) v.findViewById(R.id.translation_dialog_title);
        processingLayout = (RelativeLayout) v.findViewById(R.id.translation_processsing);

        return v;
    }

}
