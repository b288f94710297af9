/*
 * Screen where the user types or pastes text, picks source and target languages, and sends the
 * text to `GoogleLanguageUtils.translate`, showing the HTML result in a card. `onAttach` stores
 * the context, and `onCreateView` binds the views and picks day or night icons. `onViewCreated`
 * starts `LanguageEngine`, whose callback fills the language lists and wires the two language
 * buttons, then attaches the click listeners. A translate click must pass
 * `CoinUtils.canTranslate`, the `languagesLoaded` flag and a repeat check built on
 * `lastSourceText` and `languageChanged`. The fullscreen button collapses the source area and
 * slides the result and ad areas up into the freed space.
 */
package io.github.renmezo.easynews.translation;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.dialog.StringListDialog;
import io.github.renmezo.easynews.adapter.DialogItemListeners;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.TranslateCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.utils.google_language.LanguageEngine;
import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;

import java.util.ArrayList;

public class TranslationFragment extends Fragment {
    private EditText sourceText;
    private ImageButton pasteButton;
    private ImageButton clearButton;
    private ImageButton copyButton;
    private ImageButton fullscreenButton;

    private Button fromButton;
    private Button toButton;
    private TextView resultText;
    private CardView resultContainer;
    private FloatingActionButton translateButton;
    private LinearLayout sourceContainer;
    private FrameLayout adPlaceholder;

    /**
     * Flipped by the fullscreen button before `animateFullscreen` runs, so it always matches the
     * layout of the most recently started animation.
     */
    private boolean fullscreen = false;

    /**
     * Set in `onAttach` and passed to the engine, translation, preference, coin and ad calls; it
     * stays null until the fragment is attached.
     */
    private Context context;
    /**
     * Text of the most recently sent request; it is recorded before the result arrives and
     * compared on the next click to skip an identical request.
     */
    private String lastSourceText = "";
    /**
     * Set to true right after `loadLanguages` returns, whether or not the language lists were
     * fetched; until then a translate click only shows a toast.
     */
    private boolean languagesLoaded;

    /**
     * `toLanguageCode` is read from preferences in `loadLanguages`, while `fromLanguageCode` stays
     * null until the user picks a source language from the dialog.
     */
    private String fromLanguage, toLanguage, fromLanguageCode, toLanguageCode;
    /**
     * Each name list is parallel to its code list, so index i of names pairs with index i of
     * codes. The from lists are the to lists with one detect entry inserted at index 0, so the
     * same language sits one index higher in them.
     */
    private ArrayList<String> fromLanguageNames, toLanguageNames,
            fromLanguageCodes, toLanguageCodes;
    /**
     * Forces the next translate click to send a request even when the text is unchanged. It is set
     * when the from dialog opens, when a target is chosen and when a request fails, and cleared
     * when a request is sent.
     */
    private boolean languageChanged;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so listeners and callbacks can reach a context without calling `getActivity` each
        // time.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflate = inflater.inflate(R.layout.fragment_translation, container, false);
        sourceText = (EditText) inflate.findViewById(R.id.translation_source);
        pasteButton = (ImageButton) inflate.findViewById(R.id.paste_btn);
        // Each of the four icon buttons gets its dark or light drawable from the same night-mode
        // check when the view is built.
        if (UiUtils.isNightMode()) {
            pasteButton.setImageResource(R.drawable.ic_paste_holo_dark);
        } else {
            pasteButton.setImageResource(R.drawable.ic_paste_holo_light);
        }
        clearButton = (ImageButton) inflate.findViewById(R.id.clear_all);
        if (UiUtils.isNightMode()) {
            clearButton.setImageResource(R.drawable.ic_clear_all_holo_dark);
        } else {
            clearButton.setImageResource(R.drawable.ic_clear_all_holo_light);
        }
        fromButton = (Button) inflate.findViewById(R.id.translation_from);
        toButton = (Button) inflate.findViewById(R.id.translation_to);
        translateButton = (FloatingActionButton) inflate.findViewById(R.id.translate_fbtn);
        resultContainer = (CardView) inflate.findViewById(R.id.translation_result_container);
        resultText = (TextView) inflate.findViewById(R.id.translation_result);
        copyButton = (ImageButton) inflate.findViewById(R.id.copy_btn);
        if (UiUtils.isNightMode()) {
            copyButton.setImageResource(R.drawable.ic_copy_holo_dark);
        } else {
            copyButton.setImageResource(R.drawable.ic_copy_holo_light);
        }
        sourceContainer = (LinearLayout) inflate.findViewById(R.id.source_and_controller_container);
        fullscreenButton = (ImageButton) inflate.findViewById(R.id.fullscreen_btn);
        if (UiUtils.isNightMode()) {
            fullscreenButton.setImageResource(R.drawable.ic_full_screen_holo_dark);
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_full_screen_holo_light);
        }
        // Left empty here; `onResume` loads a banner into it on every resume.
        adPlaceholder = (FrameLayout) inflate.findViewById(R.id.fl_adplaceholder);

        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // `loadLanguages` runs before the flag is set, so the flag is never true while the lists
        // and button listeners are still missing.
        LanguageEngine.initialize(context, new LanguageEngine.LoadCallback() {
            @Override
            public void next() {
                loadLanguages();
                languagesLoaded = true;
            }
        });
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(pasteButton, 123);
                // Uses `getActivity` inside the click, so it relies on the fragment still being
                // attached while its views can be clicked.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return;
                if (clipboard.hasPrimaryClip()) {
                    ClipDescription description = clipboard.getPrimaryClipDescription();
                    ClipData data = clipboard
                            .getPrimaryClip();

                    // Both the clip and its description are needed, so a clipboard that reports a
                    // clip but returns null for either is ignored.
                    if (data == null || description == null) return;
                    // If it does contain data, decide if you can handle the data.
                    if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                            || description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                        // Only the first clip item is used, and its text is appended after any
                        // existing source text rather than replacing it.
                        sourceText.append(data.getItemAt(0).getText());
                    }
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(clearButton, 123);
                // Clears only the source; the result text and `lastSourceText` stay, so typing the
                // same text again still counts as a repeat.
                sourceText.getText().clear();
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(copyButton, 123);
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the result view's current text under the label "translation"; nothing is
                // copied if the clipboard service is null.
                ClipData clip = android.content.ClipData
                        .newPlainText("translation", resultText.getText());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // change the state
                UiUtils.pulseView(fullscreenButton, 123);
                // Toggles the flag and the icon together, so the icon always shows the action the
                // next click will take.
                if (fullscreen) {
                    fullscreen = false;
                    animateFullscreen(false, sourceContainer, resultContainer, adPlaceholder);
                    if (UiUtils.isNightMode()) {
                        fullscreenButton.setImageResource(R.drawable.ic_full_screen_holo_dark);
                    } else {
                        fullscreenButton.setImageResource(R.drawable.ic_full_screen_holo_light);
                    }
                } else {
                    fullscreen = true;
                    animateFullscreen(true, sourceContainer, resultContainer, adPlaceholder);
                    if (UiUtils.isNightMode()) {
                        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_holo_dark);
                    } else {
                        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_holo_light);
                    }
                }
            }
        });

        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coin check comes first; when it fails, the translate cost string is
                // formatted into the message and shown in the coin dialog, and the button does not
                // pulse.
                if (CoinUtils.canTranslate(context)) {
                    UiUtils.pulseView(translateButton, 123);
                    if (languagesLoaded) {
                        // If the source text hasn't changed and it's not the first time,
                        // keep showing the last result
                        if (sourceText.getText().toString().equals(lastSourceText)
                                && !resultText.getText().toString().isEmpty()
                                && !languageChanged) {
                            return;
                        } else {
                            // Cleared before sending; because `lastSourceText` is already updated,
                            // `onError` sets this flag again so a retry with the same text is not
                            // skipped.
                            languageChanged = false;
                            String source = sourceText.getText().toString();
                            lastSourceText = source;

                            GoogleLanguageUtils.translate(context, fromLanguageCode,
                                    toLanguageCode, source, new TranslateCallback() {
                                        @Override
                                        public void onResult(String result) {
                                            // The result card is made visible on every success,
                                            // and the result is parsed as HTML, using compact mode
                                            // on API 24 and up and the older single-argument call
                                            // below that.
                                            resultContainer.setVisibility(View.VISIBLE);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                resultText.setText(Html.fromHtml(result, Html.FROM_HTML_MODE_COMPACT));
                                            } else {
                                                //noinspection deprecation
                                                resultText.setText(Html.fromHtml(result));
                                            }
                                            // do some checks
                                            if (!NetworkUtils.isLoggedIn(context)) {
                                                CoinUtils.incrementWeeklyUse(context);
                                            }
                                        }

                                        @Override
                                        public void onError(String message) {
                                            languageChanged = true;
                                            UiUtils.showToast(message, Toast.LENGTH_SHORT);
                                        }
                                    });
                        }
                    } else {
                        UiUtils.showToast(getString(R.string.preparing_language_engine), Toast.LENGTH_SHORT);
                    }
                } else {
                    String cost = getString(R.string.translate_cost);
                    String message = getString(R.string.eler_coin_not_enough, cost);
                    UiUtils.showCoinDialog(context, message);
                }
            }
        });

    }

    private void loadLanguages() {

        // Index 0 holds display names and index 1 holds the matching codes; a null return leads to
        // the failure toast in the else branch.
        ArrayList<String>[] languages = GoogleLanguageUtils.fetchLanguageLists(context);
        if (languages != null) {
            toLanguageNames = languages[0];
            toLanguageCodes = languages[1];

            // The lists are copied first so that inserting the detect entry at index 0 leaves the
            // target lists unchanged.
            fromLanguageNames = new ArrayList<>(toLanguageNames);
            fromLanguageNames.add(0, LanguagePrefs.getDetectLanguageTranslation(context));
            fromLanguageCodes = new ArrayList<>(toLanguageCodes);
            // The empty code is paired with the detect label so that both from lists stay the same
            // length and aligned.
            fromLanguageCodes.add(0, "");

            // The button shows the detect label at first, but `fromLanguageCode` is not set to
            // match it.
            fromButton.setText(fromLanguageNames.get(0));
            fromButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set when the dialog opens, before any choice is made, so even dismissing the
                    // dialog makes the next click resend.
                    languageChanged = true;
                    StringListDialog dialog = StringListDialog.newInstance(fromLanguageNames, false);
                    dialog.setItemListener(new DialogItemListeners.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int position) {
                            fromLanguage = fromLanguageNames.get(position);
                            fromLanguageCode = fromLanguageCodes.get(position);
                            fromButton.setText(fromLanguage);
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), dialog.getTag());
                }
            });

            // The saved target code is looked up in the code list, and the resulting index is used
            // on the name list, which works because the two lists are parallel.
            toLanguageCode = LanguagePrefs.getTranslateToLanguageCode(context);
            toLanguage = toLanguageNames.get(GoogleLanguageUtils.findIndex(toLanguageCode, toLanguageCodes));
            toButton.setText(toLanguage);
            toButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StringListDialog dialog = StringListDialog.newInstance(toLanguageNames, false);
                    dialog.setItemListener(new DialogItemListeners.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int position) {
                            languageChanged = true;
                            toLanguage = toLanguageNames.get(position);
                            toLanguageCode = toLanguageCodes.get(position);
                            toButton.setText(toLanguage);
                            // Saved so the next `loadLanguages` call starts with this target.
                            LanguagePrefs.setTranslateToLanguageCode(context, toLanguageCode);
                        }
                    });
                    dialog.show(getActivity().getSupportFragmentManager(), dialog.getTag());
                }
            });
        } else {
            UiUtils.showToast(UiUtils.getString2(R.string.list_support_languages_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the floating button and plays its entrance animation every time the fragment
        // starts.
        translateButton.show();
        UiUtils.playEntranceAnimation(translateButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdLoader.showBannerAd(context, adPlaceholder);
    }

    private void animateFullscreen(boolean fullscreen, View sourceContainer,
                                   View resultContainer, View adPlaceholder) {

        // Read at click time, so it uses the last measured height. Scaling the source to 0 from
        // its top edge hides it visually while its layout space remains, so the result and ad
        // views are moved up by the same amount; for example, a height of 400 px moves both up 400
        // px.
        int height = sourceContainer.getMeasuredHeight(); // distance the views below move up
        // scale the source container from its top edge
        sourceContainer.setPivotY(0f);
        if (fullscreen) {

            AnimatorSet set = new AnimatorSet();
            // All three animators run together for 333 ms with an accelerate-decelerate curve, so
            // the collapse and the slide stay in step.
            final float duration = 333;

            ObjectAnimator resultAnimator1 = ObjectAnimator.ofFloat(sourceContainer, "scaleY", 1f, 0f).setDuration((long) duration);
            resultAnimator1.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator resultAnimator2 = ObjectAnimator.ofFloat(resultContainer, "translationY", -height).setDuration((long) duration);
            resultAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator resultAnimator3 = ObjectAnimator.ofFloat(adPlaceholder, "translationY", -height).setDuration((long) duration);
            resultAnimator3.setInterpolator(new AccelerateDecelerateInterpolator());
            set.playTogether(resultAnimator1, resultAnimator2, resultAnimator3);
            set.start();
        } else {

            AnimatorSet set = new AnimatorSet();
            final float duration = 333;

            ObjectAnimator resultAnimator1 = ObjectAnimator.ofFloat(sourceContainer, "scaleY", 0f, 1f).setDuration((long) duration);
            resultAnimator1.setInterpolator(new AccelerateDecelerateInterpolator());
            // Given one value, each animator runs from the view's current translation back to 0,
            // which undoes the upward shift while the source scales from 0 back to 1.
            ObjectAnimator resultAnimator2 = ObjectAnimator.ofFloat(resultContainer, "translationY", 0f).setDuration((long) duration);
            resultAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator resultAnimator3 = ObjectAnimator.ofFloat(adPlaceholder, "translationY", 0f).setDuration((long) duration);
            resultAnimator3.setInterpolator(new AccelerateDecelerateInterpolator());
            set.playTogether(resultAnimator1, resultAnimator2, resultAnimator3);
            set.start();
        }
    }
}
