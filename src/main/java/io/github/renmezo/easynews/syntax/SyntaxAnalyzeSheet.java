/*
 * Shows a bottom sheet that runs the input text through MecabService and renders the result as
 * ruby HTML. When a word link is tapped, the sheet shows that token's grammatical breakdown as
 * chips and its dictionary entries in a list. Speech is synthesized on demand; the package-level
 * callbacks write the audio to a file, store its path in wordAudioPath or sentenceAudioPath and
 * call playAudio, which queues it as playlist type 6. onAttach must run first, because it sets
 * context, inputText and the media controller that onStart connects and onStop disconnects.
 */
package io.github.renmezo.easynews.syntax;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.f.feed.SyntaxAnalyzer;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.dictionary.DictionaryService;
import io.github.renmezo.easynews.dictionary.HtmlCleaner;
import io.github.renmezo.easynews.dictionary.MecabService;
import io.github.renmezo.easynews.dictionary.WordEntry;
import io.github.renmezo.easynews.util.words.WordBook;
import io.github.renmezo.easynews.adapter.WordAnalysisAdapter;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.ui.view.RubyWebView;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;

import java.util.ArrayList;
import java.util.Map;

public class SyntaxAnalyzeSheet extends BottomSheetDialogFragment {

    public static final String TAG = SyntaxAnalyzeSheet.class.getName();

    /**
     * {@link WebView} used to display the analyzed text with ruby text (Furigana)
     */
    private RubyWebView resultView;

    /**
     * Package-visible, like the other speech button and spinner fields, so the speech callbacks
     * can swap them back after synthesis.
     */
    SpinKitView sentenceSpinner;
    private SpinKitView spinKit;

    private TextView kanjiText;

    AppCompatImageButton wordButton;
    AppCompatImageButton sentenceButton;

    SpinKitView wordSpinner;
    private ImageView addToWordbookButton;

    private ChipGroup analysisChips;

    private LinearLayout resultsContainer, processingLayout, wordAnalysisContainer;

    private RecyclerView recyclerView;

    private WordAnalysisAdapter adapter;

    private AudioPlayerController mediaConnection;

    /**
     * The inputted text used for syntax-analyzing
     */
    private String inputText;

    /**
     * Set in onAttach; the speech callbacks read it to find the files directory, so it is null
     * before the fragment is attached.
     */
    Context context;

    /**
     * Cached paths of the last synthesized word and sentence audio; null or empty means the next
     * tap must synthesize again. Both point at the same file, so each callback clears the other.
     */
    String wordAudioPath;
    String sentenceAudioPath;

    private FrameLayout adContainer;

    /**
     * The text is stored under the "input" argument key, which onAttach reads back; fragment
     * arguments survive recreation, unlike a constructor parameter.
     */
    public static SyntaxAnalyzeSheet newInstance(String input) {
        SyntaxAnalyzeSheet fragment = new SyntaxAnalyzeSheet();
        Bundle args = new Bundle();
        args.putString("input", input);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the processing view, hides the list, then asks DictionaryService for entries matching
     * the surface form. On success the entries go into the adapter from setupRecyclerView, so that
     * must run first; on error only the processing view is hidden.
     */
    private void lookUpWord(final HtmlCleaner token) {
        // If the word contains any digits or symbols, then not need to look up
        if (token.getSurface().matches(".*\\d.*")) {
            return;
        }

        if (token.getPartOfSpeech().contains("記号")) {
            return;
        }

        processingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        DictionaryService.lookup(context, token.getSurface(), new DictionaryService.DictionaryCallback() {
            @Override
            public void onError() {
                processingLayout.setVisibility(View.GONE);
            }

            @Override
            public void suc(ArrayList<WordEntry> entries) {
                processingLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.setEntries(entries);
            }
        });
    }

    /**
     * Newlines are replaced by the literal "eler" before analysis, and that marker is turned into
     * <br> in the returned HTML, so line breaks survive into the rendered page. Any lookup error
     * dismisses the whole sheet.
     */
    private void loadSentence() {
        MecabService.lookup(context, inputText.replace("\n", "eler"), new MecabService.MecabCallback() {
            @Override
            public void onError() {
                dismiss();
            }

            @Override
            public void onSuccess(String html, Map<String, HtmlCleaner> furiganaJsonMap) {

                html = html.replace("eler", "<br>");

                // The spinner is hidden, the web view shown and the word-link handler attached
                // only once the HTML has loaded.
                resultView.loadHtml(SyntaxAnalyzer.toHtml(html), () -> {
                    spinKit.setVisibility(View.GONE);
                    resultView.setVisibility(View.VISIBLE);
                    setupWebViewClient(resultView, furiganaJsonMap);
                });

                resultsContainer.setVisibility(View.VISIBLE);

                // The first tap synthesizes the full inputText, original newlines included, and
                // hides the button behind a spinner until SentenceSpeechCallback restores it;
                // later taps replay the cached file until a word synthesis clears the path.
                sentenceButton.setOnClickListener(v -> {
                    UiUtils.pulseView(sentenceButton, 200);

                    if (sentenceAudioPath != null && !sentenceAudioPath.isEmpty()) {
                        playAudio(sentenceAudioPath);
                    } else {
                        sentenceButton.setVisibility(View.GONE);
                        sentenceSpinner.setVisibility(View.VISIBLE);
                        Text2SpeechUtils.synthesize(context, inputText, "ja-JP", new SentenceSpeechCallback(SyntaxAnalyzeSheet.this));
                    }


                });
            }
        });
    }

    /**
     * Runs each time a word link is tapped. Resetting wordAudioPath and replacing both click
     * listeners ties the speak and word-book buttons to this token, so a previous word's audio is
     * never replayed for a new one.
     */
    private void showWordDetail(final HtmlCleaner token) {
        if (wordAnalysisContainer.getVisibility() == View.GONE) {
            wordAnalysisContainer.setVisibility(View.VISIBLE);
        }
        kanjiText.setText(token.getSurface());
        wordAudioPath = "";

        addToWordbookButton.setOnClickListener(v -> {
            WordBook.addWord(context, token.getSurface(), null);
        });

        wordButton.setOnClickListener(v -> {
            UiUtils.pulseView(wordButton, 200);
            if (wordAudioPath != null && !wordAudioPath.isEmpty()) {
                playAudio(wordAudioPath);
            } else {
                wordButton.setVisibility(View.GONE);
                wordSpinner.setVisibility(View.VISIBLE);
                Text2SpeechUtils.synthesize(context, token.getSurface(), "ja-JP", new WordSpeechCallback(this));
            }
        });

        showAnalysis(token);

        // A fresh adapter is installed before the lookup, so the list starts empty and the
        // lookup's callback fills the new adapter.
        setupRecyclerView();
        lookUpWord(token);
    }

    /**
     * Does nothing unless the media controller is connected. Otherwise it builds a one-item list
     * for the file, clears the session metadata if a type 6 list is already active, replaces the
     * playlist with type 6 and plays media id "0" right away.
     */
    final void playAudio(String audioPath) {
        if (mediaConnection.isConnected()) {
            // create metadata
            ArrayList<AudioItem> audioItems = new ArrayList<>();
            audioItems.add(new AudioItem(audioPath, "TEXT_2_SPEECH",
                    "", "", audioPath));

            long newAudioHash = PlaybackManager.getPlaylistType();

            // 6 is the text-to-speech playlist
            if (newAudioHash == 6) {
                mediaConnection.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
            }

            // play the audio
            PlaybackManager.setPlaylist(context, audioItems, 6);

            // play immediately
            mediaConnection.getMediaController().getTransportControls().playFromMediaId("0", null);
        }
    }

    /**
     * Called for every tapped word, so each call replaces the layout manager and adapter, dropping
     * the previous word's entries.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new WordAnalysisAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fills the chip group with one chip per grammatical field of the token; any field containing
     * "*" is treated as empty.
     */
    private void showAnalysis(final HtmlCleaner token) {
        StringBuilder components = new StringBuilder();
        // Subcategories are joined with ", ": e.g. "一般", "*", "*" gives just "一般", while "一般",
        // "人名", "*" gives "一般, 人名".
        if (!token.getSubcategory1().contains("*")) {
            components.append(token.getSubcategory1());
        }
        if (!token.getSubcategory2().contains("*")) {
            components.append(", ").append(token.getSubcategory2());
        }
        if (!token.getSubcategory3().contains("*")) {
            components.append(", ").append(token.getSubcategory3());
        }

        String[] roughAnalysis = new String[] {
                getString(R.string.analysis_lexical, token.getPartOfSpeech()),
                getString(R.string.analysis_components, components.toString()),
                getString(R.string.analysis_conjugation, token.getConjugationType()),
                getString(R.string.analysis_inflection, token.getConjugationForm()),
                getString(R.string.analysis_original, token.getBaseForm()),
                getString(R.string.analysis_reading, token.getReading()),
                getString(R.string.analysis_pronunciation, token.getPronunciation())
        };

        ArrayList<String> fineAnalysis = new ArrayList<>();

        // A formatted line is dropped if it contains "*" anywhere, e.g. a conjugation type of "*"
        // removes the whole conjugation chip.
        for (String a : roughAnalysis) {
            if (!a.isEmpty() && !a.contains("*")) {
                fineAnalysis.add(a);
            }
        }

        // Old chips are removed first, so tapping another word replaces the breakdown instead of
        // adding to it; each chip gets the default chip style and a random color from UiUtils.
        analysisChips.removeAllViews();
        for (String ana : fineAnalysis) {
            Chip chip = new Chip(context);

            chip.setChipDrawable(ChipDrawable.createFromResource(context, R.xml.default_chip));
            chip.setChipBackgroundColor(context.getResources().getColorStateList(UiUtils.randomKeepColor()));

            chip.setText(ana);

            analysisChips.addView(chip);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop keeps the controller bound only while the
        // sheet is started; playAudio and releaseAudioSession do nothing while it is not
        // connected.
        mediaConnection.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping must come before the disconnect, since releaseAudioSession needs the connected
        // controller to reach the transport controls.
        releaseAudioSession();
        mediaConnection.disconnect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Once the dialog is shown, the peek height is set to the full screen height and the sheet
        // is expanded, so it opens at full size.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            int height = Resources.getSystem().getDisplayMetrics().heightPixels;
            behavior.setPeekHeight(height);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        inputText = getArguments().getString("input");

        // The controller is created here, before onStart connects it, and binds to
        // AudioPlayerService.
        mediaConnection = new AudioPlayerController(this.context, AudioPlayerService.class,
                new MediaConnectionCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // find the views
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));

        // Views are inflated through an inflater themed with UiUtils.getThemeResourceId(), so the
        // sheet uses that theme.
        View root = localInflater.inflate(R.layout.bottom_sheet_syntax_analyze, container);

        root.findViewById(R.id.close).setOnClickListener(v -> dismiss());

        resultsContainer = (LinearLayout) root.findViewById(R.id.results_container);
        resultView = root.findViewById(R.id.result);

        sentenceButton = root.findViewById(R.id.read_sentence_btn);

        if (UiUtils.isNightMode()) {
            sentenceButton.setImageResource(R.drawable.ic_playing_holo_dark);
        } else {
            sentenceButton.setImageResource(R.drawable.ic_playing_holo_light);
        }

        sentenceSpinner = root.findViewById(R.id.read_sentence_processing);


        spinKit = root.findViewById(R.id.spin_kit);

        kanjiText = root.findViewById(R.id.kanji);

        wordButton = root.findViewById(R.id.read_word_btn);
        if (UiUtils.isNightMode()) {
            wordButton.setImageResource(R.drawable.ic_playing_holo_dark);
        } else {
            wordButton.setImageResource(R.drawable.ic_playing_holo_light);
        }
        wordSpinner = root.findViewById(R.id.read_word_processing);

        addToWordbookButton = root.findViewById(R.id.add_2_wordbook_btn);

        processingLayout = root.findViewById(R.id.processing);
        analysisChips = root.findViewById(R.id.analysis);

        recyclerView = root.findViewById(R.id.recyclerview);

        adContainer = root.findViewById(R.id.fl_adplaceholder);

        wordAnalysisContainer = root.findViewById(R.id.word_analysis_container);

        // Analysis starts only after every view field is bound, because its callbacks touch
        // resultView, spinKit, resultsContainer and sentenceButton.
        loadSentence();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared playlist is cleared only if it still holds type 6 audio, so playback set up
        // elsewhere is left alone.
        if (PlaybackManager.getPlaylistType() == 6) {
            PlaybackManager.clearPlaylist();
        }
    }

    private void releaseAudioSession() {
        // only act on the media session if text-to-speech audio is the one being used
        if (mediaConnection.isConnected()) {
            long newAudioHash = PlaybackManager.getPlaylistType();
            if (newAudioHash == 6) {
                mediaConnection.getMediaController().getTransportControls().stop();
            }
        }
    }

    /**
     * Both overloads are set because the WebView calls one or the other depending on the Android
     * version. Each returns true so taps never navigate the view, and each uses the link's query
     * string as a key into furiganaJsonMap: a query of "食べ" shows the token stored under "食べ", and
     * unknown keys are ignored.
     */
    private void setupWebViewClient(RubyWebView resultView, final Map<String, HtmlCleaner> furiganaJsonMap) {
        resultView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri.getQuery() != null) {
                    String text = uri.getQuery();
                    if (!text.isEmpty()) {
                        if (furiganaJsonMap.containsKey(text)) {
                            HtmlCleaner furiganaJson = furiganaJsonMap.get(text);
                            showWordDetail(furiganaJson);
                        }
                    }
                }
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // This older path also requires the host "meta.data" and a non-null map, which the
                // request-based overload does not check.
                if ("meta.data".equals(uri.getHost()) && furiganaJsonMap != null) {
                    String text;
                    text = uri.getQuery();
                    if (text != null && !text.isEmpty()) {
                        if (furiganaJsonMap.containsKey(text)) {
                            HtmlCleaner furiganaJson = furiganaJsonMap.get(text);
                            showWordDetail(furiganaJson);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Connection callback for the media session
     */
    private class MediaConnectionCallback extends MediaControllerCompat.Callback {
        @Override
        public void onSessionDestroyed() {
            // Session loss is forwarded as a null state; both handlers are empty, so session
            // events have no effect on the sheet.
            onPlaybackStateChanged(null);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {

        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {

        }
    }


}
