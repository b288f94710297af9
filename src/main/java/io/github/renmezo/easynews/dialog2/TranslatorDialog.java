/*
 * Shows a translation dialog with a source text box, source and target language spinners, a result
 * view, and buttons to translate, copy, paste, clear and hide the input area. onAttach keeps the
 * context and reads any preset source text. onCreateView finds the views and fills both spinners
 * with a single placeholder entry. onViewCreated starts loading LanguageEngine and wires the
 * buttons. When loading finishes, loadLanguages installs the real language lists, engineReady
 * turns true, and translate() runs once on the preset text; every translation is gated by
 * CoinUtils.canUseNotes.
 */
package io.github.renmezo.easynews.dialog2;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.TranslateCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;
import io.github.renmezo.easynews.utils.google_language.LanguageEngine;

import java.util.ArrayList;

public class TranslatorDialog extends DialogFragment {


    // current Contexts
    private Context context;

    private EditText sourceInput;
    private Spinner sourceLanguageSpinner;
    private Spinner targetLanguageSpinner;
    private TextView resultView;
    /**
     * Holds the query the button last sent. A click with the same text does nothing while a result
     * is shown and no language has changed.
     */
    private String lastTranslatedText = "";

    /**
     * Set by either spinner's listener or a failed request and cleared when the button sends a
     * request, so an unchanged query is sent again after the user picks a different language.
     */
    private boolean languageChanged;

    private ImageButton fullscreenButton;
    private ImageButton copyButton;
    private ImageButton pasteButton;
    private ImageButton clearButton;
    private RelativeLayout sourceContainer;
    private RelativeLayout controlsContainer;

    private FloatingActionButton translateButton;
    /**
     * True while the source and controls containers are GONE and only the result stays visible;
     * only fullscreenButton toggles it.
     */
    private boolean fullscreen = false;

    /**
     * The names and codes lists run in parallel: index i of one pairs with index i of the other.
     * The source lists have one extra entry at index 0 for detection, whose code is the empty
     * string.
     */
    private ArrayList<String> sourceLanguageNames = new ArrayList<>();
    private ArrayList<String> sourceLanguageCodes = new ArrayList<>();
    /**
     * Preset text from the "translation_source" argument; it is null when the dialog is built with
     * newInstance, and then no automatic translation runs.
     */
    private String sourceText;
    private String sourceLanguageName;
    private String sourceLanguageCode;
    private int sourceLanguageIndex;
    /**
     * Target lists come straight from GoogleLanguageUtils.fetchLanguageLists and keep its order,
     * so the same index gives the name and its code.
     */
    private ArrayList<String> targetLanguageNames = new ArrayList<>();
    private ArrayList<String> targetLanguageCodes = new ArrayList<>();
    private String targetLanguageName;
    private String targetLanguageCode;
    private int targetLanguageIndex;
    /**
     * Stays false until the LanguageEngine load callback runs; until then a translate click only
     * shows a "preparing" snackbar.
     */
    private boolean engineReady;

    /**
     * The bundle is left empty, so onAttach finds no source text.
     */
    public static TranslatorDialog newInstance() {
        TranslatorDialog fragment = new TranslatorDialog();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores the text under the same key onAttach reads. Once the languages load, the text is put
     * in the input box and translated.
     */
    public static TranslatorDialog newInstanceWithSource(String sourceText) {
        TranslatorDialog fragment = new TranslatorDialog();
        Bundle bundle = new Bundle();
        bundle.putString("translation_source", sourceText);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sizes the window from the screen width only, then centres it. Example: a 1080 px wide screen
     * gives a window 864 px wide and 1404 px high.
     */
    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = requireDialog();
        Window window = dialog.getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // the height is also derived from the screen width
        int height = size.x;
        window.setLayout((int) (width * 0.8), (int) (height * 1.3));
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback's order matters: loadLanguages sets up the spinners and the target code
        // first, engineReady then allows button clicks, and only then does the preset text get
        // translated.
        LanguageEngine.initialize(context, new LanguageEngine.LoadCallback() {
            @Override
            public void next() {
                loadLanguages();
                engineReady = true;
                translate();
            }
        });

        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(translateButton, 123);
                if (engineReady) {
                    if (CoinUtils.canUseNotes(context)) {
                        final String query = sourceInput.getText().toString();
                        // A request is sent only if the text differs from the last one sent, the
                        // result view is empty, or a language changed. Example: clicking twice on
                        // the same text with a result shown sends one request.
                        if (!query.equals(lastTranslatedText) || resultView.getText().toString().isEmpty() || languageChanged) {
                            // Both flags are updated before the request is made; a failed
                            // request sets languageChanged again so the same text can be retried.
                            languageChanged = false;
                            lastTranslatedText = query;
                            GoogleLanguageUtils.translate(context, sourceLanguageCode, targetLanguageCode, query, new TranslateCallback() {
                                @Override
                                public void onResult(String result) {
                                    // The result is parsed as HTML here. On API 24 and later the
                                    // flag overload is used; older versions have only the
                                    // one-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        resultView.setText(Html.fromHtml(result, Html.FROM_HTML_MODE_COMPACT));
                                    } else {
                                        resultView.setText(Html.fromHtml(result));
                                    }
                                    // Weekly use is counted only after a successful result, and
                                    // only for users who are not logged in.
                                    if (!NetworkUtils.isLoggedIn(context)) {
                                        CoinUtils.incrementWeeklyUse(context);
                                    }
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    languageChanged = true;
                                    UiUtils.showSnackbar(errorMsg);
                                }

                            });
                        }
                    } else {
                        // When the allowance check fails, the coin dialog is shown with a message
                        // built from the translate_cost string, and nothing is translated.
                        String cost = getString(R.string.translate_cost);
                        String msg = getString(R.string.eler_coin_not_enough, cost);
                        UiUtils.showCoinDialog(context, msg);
                    }
                } else {
                    UiUtils.showSnackbar(getString(R.string.preparing_language_engine));
                }
            }
        });
        // Toggles between showing only the result and showing everything. The icon switches
        // between the full-screen and exit images, each with a night or day variant.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(fullscreenButton, 123);
                if (fullscreen) {
                    fullscreen = false;
                    sourceContainer.setVisibility(View.VISIBLE);
                    controlsContainer.setVisibility(View.VISIBLE);
                    if (UiUtils.isNightMode()) {
                        fullscreenButton.setImageResource(R.drawable.ic_full_screen_holo_dark);
                    } else {
                        fullscreenButton.setImageResource(R.drawable.ic_full_screen_holo_light);
                    }
                } else {
                    fullscreen = true;
                    sourceContainer.setVisibility(View.GONE);
                    controlsContainer.setVisibility(View.GONE);
                    if (UiUtils.isNightMode()) {
                        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_holo_dark);
                    } else {
                        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_holo_light);
                    }
                }
            }
        });
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(copyButton, 123);
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("translation", resultView.getText());
                // getSystemService may return null, so copying is skipped in that case.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }
        });
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(pasteButton, 123);
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    if (!clipboard.hasPrimaryClip()) {
                        return;
                    } else {
                        ClipDescription description = clipboard.getPrimaryClipDescription();
                        ClipData clip = clipboard.getPrimaryClip();
                        // Pastes only when the clip says it holds plain or HTML text. Only the
                        // first item is used, and it is appended to the end of the existing input
                        // rather than replacing it.
                        if (clip != null && description != null && (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                                || description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {
                            sourceInput.append(clip.getItemAt(0).getText());
                        }
                    }
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(clearButton, 123);
                // Clears only the input. The result view, lastTranslatedText and the language
                // choices stay as they are.
                sourceInput.getText().clear();
            }
        });

    }

    /**
     * Handles the one automatic translation of the preset text, which runs from the engine
     * callback. It does nothing when sourceText is null or empty. It sets the result as plain text
     * and leaves lastTranslatedText unchanged.
     */
    private void translate() {
        if (sourceText != null && !sourceText.isEmpty()) {
            if (CoinUtils.canUseNotes(context)) {
                sourceInput.setText(sourceText);
                GoogleLanguageUtils.translate(context, sourceLanguageCode, targetLanguageCode, sourceText, new TranslateCallback() {
                    @Override
                    public void onResult(String result) {
                        resultView.setText(result);
                        if (!NetworkUtils.isLoggedIn(context)) {
                            CoinUtils.incrementWeeklyUse(context);
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        UiUtils.showSnackbar(errorMsg);
                    }
                });
            } else {
                String cost = getString(R.string.translate_cost);
                String msg = getString(R.string.eler_coin_not_enough, cost);
                UiUtils.showCoinDialog(context, msg);
            }
        }
    }

    /**
     * fetchLanguageLists returns names at index 0 and codes at index 1. On null, a toast is shown
     * and the spinners keep the placeholder with no listeners. Example: targets [English,
     * Japanese] with codes [en, ja] become sources [detect, English, Japanese] with codes ["", en,
     * ja].
     */
    private void loadLanguages() {
        ArrayList<String>[] arrayLists = GoogleLanguageUtils.fetchLanguageLists(context);
        if (arrayLists == null) {
            UiUtils.showToast(UiUtils.getString2(R.string.list_support_languages_failed), Toast.LENGTH_SHORT);
        } else {
            targetLanguageNames = arrayLists[0];
            targetLanguageCodes = arrayLists[1];

            // The source lists are copies, so inserting the detect entry at index 0 does not shift
            // the target lists.
            sourceLanguageNames = new ArrayList<>(targetLanguageNames);
            sourceLanguageNames.add(0, LanguagePrefs.getDetectLanguageTranslation(context));
            sourceLanguageCodes = new ArrayList<>(targetLanguageCodes);
            sourceLanguageCodes.add(0, "");

            ArrayAdapter<String> sourceAdapter = new ArrayAdapter<>(context, R.layout.tranlator_spinner_item, sourceLanguageNames);


            sourceLanguageSpinner.setAdapter(sourceAdapter);

            sourceLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    languageChanged = true;
                    sourceLanguageName = parent.getItemAtPosition(position).toString();
                    // The code is looked up by the name's index, and indexOf returns the first
                    // match. Duplicate names would therefore map to the first one's code.
                    sourceLanguageIndex = sourceLanguageNames.indexOf(sourceLanguageName);
                    sourceLanguageCode = sourceLanguageCodes.get(sourceLanguageIndex);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            ArrayAdapter<String> targetAdapter = new ArrayAdapter<>(context, R.layout.tranlator_spinner_item, targetLanguageNames);
            targetLanguageSpinner.setAdapter(targetAdapter);

            // The target spinner starts on the saved target code, which the listener below writes
            // on every selection.
            targetLanguageCode = LanguagePrefs.getTranslateToLanguageCode(context);
            targetLanguageIndex = targetLanguageCodes.indexOf(targetLanguageCode);

            targetLanguageSpinner.setSelection(targetLanguageIndex);
            targetLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    languageChanged = true;
                    targetLanguageName = parent.getItemAtPosition(position).toString();
                    targetLanguageIndex = targetLanguageNames.indexOf(targetLanguageName);
                    targetLanguageCode = targetLanguageCodes.get(targetLanguageIndex);
                    // Only the target choice is persisted; the source choice resets each time the
                    // dialog opens.
                    LanguagePrefs.setTranslateToLanguageCode(context, targetLanguageCode);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Reads the preset text under the same key the factory methods write.
        Bundle args = getArguments();
        sourceText = args.getString("translation_source");
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature must be requested before the content is inflated. The transparent
        // background lets the layout's own shape show.
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialogfragment_translator, container);

        sourceInput = view.findViewById(R.id.translation_source);
        // initiate clipboard actions
        pasteButton = view.findViewById(R.id.paste_btn);
        if (UiUtils.isNightMode()) {
            pasteButton.setImageResource(R.drawable.ic_paste_holo_dark);
        } else {
            pasteButton.setImageResource(R.drawable.ic_paste_holo_light);
        }

        clearButton = view.findViewById(R.id.clear_all);
        if (UiUtils.isNightMode()) {
            clearButton.setImageResource(R.drawable.ic_clear_all_holo_dark);
        } else {
            clearButton.setImageResource(R.drawable.ic_clear_all_holo_light);
        }

        // One shared placeholder adapter fills both spinners until loadLanguages replaces them; no
        // selection listeners exist yet, so it changes no codes.
        String[] preparing = {getString(R.string.preparing)};
        ArrayAdapter<String> sourceAdapter = new ArrayAdapter<>
                (context, R.layout.tranlator_spinner_item, preparing);
        sourceLanguageSpinner = view.findViewById(R.id.translation_from);
        sourceLanguageSpinner.setAdapter(sourceAdapter);
        targetLanguageSpinner = view.findViewById(R.id.translation_to);
        targetLanguageSpinner.setAdapter(sourceAdapter);

        translateButton = view.findViewById(R.id.translate_fbtn);
        resultView = view.findViewById(R.id.translation_result);
        // Buttons
        copyButton = view.findViewById(R.id.copy_btn);
        if (UiUtils.isNightMode()) {
            copyButton.setImageResource(R.drawable.ic_copy_holo_dark);
        } else {
            copyButton.setImageResource(R.drawable.ic_copy_holo_light);
        }

        sourceContainer = view.findViewById(R.id.translation_source_container);
        controlsContainer = view.findViewById(R.id.controller_container);
        fullscreenButton = view.findViewById(R.id.fullscreen_btn);
        if (UiUtils.isNightMode()) {
            fullscreenButton.setImageResource(R.drawable.ic_full_screen_holo_dark);
        } else {
            fullscreenButton.setImageResource(R.drawable.ic_full_screen_holo_light);
        }

        return view;
    }


}
