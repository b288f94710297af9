/*
 * Provides a bottom sheet for searching: while the query field is empty it lists saved history,
 * and otherwise each edit fetches suggestions. Each result is a map from query strings to document
 * id sets, which fills the list and is kept for lookup. Picking a row hands the query and its ids
 * to the SearchCallback given to newInstance, records picks that are not from history in a history
 * of at most four entries, hides the keyboard and dismisses. A layout listener tracks whether the
 * soft keyboard is showing, so toggleKeyboard, which flips the keyboard, only flips it in the
 * intended direction.
 */
package io.github.renmezo.easynews.ui.search;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R.drawable;
import io.github.renmezo.easynews.R.id;
import io.github.renmezo.easynews.R.layout;
import io.github.renmezo.easynews.R.string;
import io.github.renmezo.easynews.adapter.SearchResultAdapter;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.network.PodcastFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SearchDialog extends BottomSheetDialogFragment {
    public static final String TAG = SearchDialog.class.getName();
    private Context context;
    private EditText queryField;
    private TextView noMatchView;
    private RecyclerView resultList;
    private SearchResultAdapter adapter;
    /**
     * This field is set directly by newInstance rather than kept in arguments, so an instance
     * recreated by the system has a null listener. Selections check for null before calling
     * select.
     */
    private SearchDialog.SearchCallback listener;
    /**
     * Updated only by the global layout listener in onCreateView, and false until that listener
     * first runs.
     */
    private boolean keyboardVisible;
    /**
     * Each non-empty suggestion result replaces this map, and a search that finds nothing leaves
     * it as is. It is an empty map before any match.
     */
    private Map<String, Set<String>> cachedResults = new HashMap<>();
    private void toggleKeyboard(boolean state) {
        // toggleSoftInput flips whatever the keyboard is doing, so the same call both shows and
        // hides it. keyboardVisible decides whether a flip is needed, and asking for the current
        // state does nothing.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (state && !keyboardVisible) {
             inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else if (!state && keyboardVisible){
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static SearchDialog newInstance(SearchDialog.SearchCallback listener) {
        SearchDialog searchDialog = new SearchDialog();
        searchDialog.listener = listener;
        return searchDialog;
    }

    private void setupResultList(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        resultList.setLayoutManager(layoutManager);
        resultList.setHasFixedSize(true);
        // The adapter reports whether the tapped row came from history. History rows need a fresh
        // lookup because cachedResults only holds the latest typed search.
        adapter = new SearchResultAdapter(context, ((item, isHistoricItem) -> {
            if (isHistoricItem) {
                // The saved query is searched again, and only the entry whose key equals it
                // exactly is passed on.
                PodcastFetcher.searchSuggestions(context, item, queryItems -> {
                    Set<String> documents = queryItems.get(item);
                    if (documents != null && listener != null) {
                        // The id set is copied into a new list for the callback.
                        listener.select(item, new ArrayList<>(documents));
                    }
                });
            } else {
                //select from the cached results
                Set<String> documents = cachedResults.get(item);
                if (documents != null && listener != null) {
                    listener.select(item, new ArrayList<>(documents));
                }

                //add to history list
                ArrayList<String> searchHistory = PodcastFetcher.getSavedLinks(context);
                // A query already in the history is not moved, so repeated picks leave the order
                // unchanged.
                if (!searchHistory.contains(item)) {
                    searchHistory.add(item);
                }

                //remove oldest item in history list when it overflow
                if (searchHistory.size() > 4) {
                    // For example, history [a, b, c, d] with a new pick e becomes [a, b, c, d, e],
                    // and then index 0 is dropped to leave [b, c, d, e].
                    searchHistory.remove(0);
                }
                PodcastFetcher.saveLinks(context, searchHistory);
            }

            // Hiding and dismissing run right after a history lookup is started, whether or not
            // its callback has fired yet. That callback still reaches the listener through the
            // field.
            toggleKeyboard(false);
            dismiss();
        }));
        resultList.setAdapter(adapter);
        //set default data to view
        ArrayList<String> histories = PodcastFetcher.getSavedLinks(context);
        // The list starts with the saved history, passed with the same true flag that
        // afterTextChanged uses for an empty query.
        adapter.setHistory(histories, true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog =  (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        // On each show, a full-height peek and STATE_EXPANDED open the sheet fully instead of
        // partly collapsed.
        dialog.setOnShowListener(dialogInterface -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(id.design_bottom_sheet);
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;
            bottomSheetBehavior.setPeekHeight(heightPixels);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new android.view.ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId());
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(layout.bottom_sheet_search, container, false);

        //keyboard listener
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // For example, with a root height of 2000 px and a visible frame bottom of 1200 px,
            // the gap is 800 px, above the 300 px threshold, so the keyboard counts as open. A gap
            // of 100 px left by a navigation bar stays below the threshold.
            Rect r = new Rect();
            view.getWindowVisibleDisplayFrame(r);
            int screenHeight = view.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // keyboard is opened
                if (!keyboardVisible) {
                    keyboardVisible = true;
                }
            }
            else {
                // keyboard is closed
                if (keyboardVisible) {
                    keyboardVisible = false;
                }
            }
        });


        // Cancel hides the keyboard before dismissing, the same exit steps used after a result is
        // picked.
        view.findViewById(id.cancel_btn).setOnClickListener(view1 -> {
            toggleKeyboard(false);
            dismiss();
        });

        ImageButton searchView = view.findViewById(id.search_index);
        if (UiUtils.isNightMode()) {
            searchView.setImageResource(drawable.ic_search);
        } else {
            searchView.setImageResource(drawable.ic_search_holo_light);
        }

        queryField = view.findViewById(id.edit_query);
        // Focus goes to the query field, so the keyboard opened by toggleKeyboard(true) below
        // types into it.
        queryField.requestFocus();
        queryField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field brings back the saved history instead of searching.
                if (s.toString().isEmpty()) {
                    ArrayList<String> histories = PodcastFetcher.getSavedLinks(context);
                    adapter.setHistory(histories, true);
                } else {
                    // Each non-empty edit starts its own suggestion lookup with the full current
                    // text.
                    PodcastFetcher.searchSuggestions(context, s.toString(), queryItems -> {
                        //keep reference to the result
                        if (!queryItems.isEmpty()) {
                            cachedResults = queryItems;
                            // A match hides the no-match message and lists the result's query
                            // strings, not its document ids.
                            noMatchView.setVisibility(View.GONE);
                            ArrayList<String> items = new ArrayList<>(queryItems.keySet());
                            adapter.setHistory(items, false);
                        } else {
                            // The message resource is formatted with the typed text and rendered
                            // as HTML. The list is emptied so rows from an earlier search do not
                            // stay visible.
                            String msg = context.getString(string.no_match_doc, s);
                            noMatchView.setText(Html.fromHtml(msg));
                            noMatchView.setVisibility(View.VISIBLE);
                            adapter.setHistory(new ArrayList<>(), false);
                        }
                    });
                }
            }
        });
        //search button listener
        queryField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the key-down event of Enter is consumed, and it just hides the keyboard.
                // Returning true keeps the field from handling Enter itself, while every other key
                // falls through with false.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (i) {
                        case KeyEvent.KEYCODE_ENTER:
                            toggleKeyboard(false);
                            return true;
                    }
                }
                return false;
            }
        });

        // This call happens while keyboardVisible is still false, so it shows the keyboard.
        toggleKeyboard(true);

        // These views are looked up after the text watcher is added. That works because the
        // watcher reads them only on later edits, and setupResultList needs resultList to be set
        // first.
        noMatchView = view.findViewById(id.no_match_doc);
        resultList = view.findViewById(id.recyclerview);
        setupResultList();
        return view;
    }

    /**
     * Receives the chosen query and a list copy of its document id set.
     */
    public interface SearchCallback {
        public void select(String query, ArrayList<String> itemIDs);
    }
}
