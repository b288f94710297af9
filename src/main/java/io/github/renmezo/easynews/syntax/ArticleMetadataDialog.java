/*
 * Shows a bottom sheet for one analyzed word: its text, chips for the analysis fields, dictionary
 * entries and a button that speaks the word. The word data is written as a parcelable into the
 * bundle by newInstance and read back in onAttach, where the audio controller is also built.
 * onCreateView binds the views, builds the chips and starts the dictionary lookup, whose callback
 * swaps the progress layout for the entry list. Speech goes through the shared PlaybackManager
 * queue under audio type 6. The controller is connected in onStart; onStop stops this dialog's
 * speech and disconnects; onDestroy clears the queue if type 6 is still current.
 */
package io.github.renmezo.easynews.syntax;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import io.github.renmezo.easynews.dictionary.DictionaryService;
import io.github.renmezo.easynews.dictionary.HtmlCleaner;
import io.github.renmezo.easynews.dictionary.WordEntry;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.util.words.WordBook;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.adapter.WordAnalysisAdapter;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;

import java.util.ArrayList;

public class ArticleMetadataDialog extends BottomSheetDialogFragment {
    public final static String TAG = ArticleMetadataDialog.class.getName();
    /**
     * Set in onAttach and used for every view, string and service call below, so none of these
     * methods works before attachment.
     */
    Context context;
    private HtmlCleaner analysis;
    private ChipGroup chipGroup;
    private LinearLayout processingLayout;
    private RecyclerView recyclerView;
    private WordAnalysisAdapter adapter;
    /**
     * While this is null or empty, a tap on the read button synthesizes speech instead of calling
     * playSpeech; playSpeech passes it as both the first and the last AudioItem argument.
     */
    String audioPath;
    /**
     * Created in onAttach, connected in onStart and disconnected in onStop; playSpeech and
     * stopSpeech do nothing unless it reports a connection.
     */
    private AudioPlayerController mediaHelper;
    private FrameLayout adContainer;

    /**
     * Fills the entry list from DictionaryService for analysis.getSurface(). Words rejected by the
     * two checks below leave both views as the layout inflated them, and no lookup is made.
     */
    private void loadSentences() {
        // Skip dictionary lookup if the word contains numbers
        if (analysis.getSurface().matches(".*\\d.*")) {
            return;
        }

        // Skip symbols
        if (analysis.getPartOfSpeech().contains("記号")) {
            return;
        }

        // The list stays hidden during the lookup, and on error it stays hidden, so only a
        // successful result makes it visible.
        processingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        DictionaryService.lookup(context, analysis.getSurface(), new DictionaryService.DictionaryCallback() {
            @Override
            public void suc(ArrayList<WordEntry> entries) {
                processingLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // adapter must already exist, which is why onCreateView calls setupRecyclerView
                // before loadSentences.
                adapter.setEntries(entries);
            }

            @Override
            public void onError() {
                // Lookup failed: only hide the progress indicator
                processingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stores the analysis under the word_analysis key, the same key onAttach reads back.
     */
    public static ArticleMetadataDialog newInstance(HtmlCleaner analysisResult) {

        Bundle args = new Bundle();
        args.putParcelable("word_analysis", analysisResult);
        ArticleMetadataDialog fragment = new ArticleMetadataDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Queues a single item built from audioPath under audio type 6 and starts it. Without a
     * connected controller the whole call is skipped, so a tap made before the connection has no
     * effect.
     */
    final void playSpeech() {
        if (mediaHelper.isConnected()) {
            ArrayList<AudioItem> audioItems = new ArrayList<>();
            AudioItem audioItem = new AudioItem(audioPath, "TEXT_2_SPEECH", "", "", audioPath);
            audioItems.add(audioItem);

            // clear the session metadata first if speech is already the active audio type
            int currentSessionId = PlaybackManager.getPlaylistType();
            int audioType = 6;
            // Only an earlier speech queue gets the clear-metadata command; any other current type
            // goes straight to setQueue.
            if (currentSessionId == 6) {
                mediaHelper.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
            }

            PlaybackManager.setPlaylist(context, audioItems, audioType);

            // play the first item
            mediaHelper.getMediaController().getTransportControls().playFromMediaId("0", null);
        }
    }

    /**
     * One vertical list whose rows do not change its size; nested scrolling is turned off for the
     * list inside the sheet.
     */
    private void setupRecyclerView() {
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new WordAnalysisAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Adds one chip per analysis field whose formatted text is non-empty and contains no asterisk,
     * each chip colored by a fresh UiUtils.randomKeepColor pick.
     */
    private void showAnalysisChips() {
        // Components equal to or containing an asterisk are left out. The second and third are
        // always prefixed with ", ", so if component1 is dropped but the others are kept as A and
        // B, the text is ", A, B".
        String components = "";

        if (!analysis.getSubcategory1().contains("*")) {
            components += analysis.getSubcategory1();
        }

        if (!analysis.getSubcategory2().contains("*")) {
            components += ", " + analysis.getSubcategory2();
        }

        if (!analysis.getSubcategory3().contains("*")) {
            components += ", " + analysis.getSubcategory3();
        }



        String[] possibleStrings = {
                getString(R.string.analysis_lexical, analysis.getPartOfSpeech()),
                getString(R.string.analysis_components, components),
                getString(R.string.analysis_conjugation, analysis.getConjugationType()),
                getString(R.string.analysis_inflection, analysis.getConjugationForm()),
                getString(R.string.analysis_original, analysis.getBaseForm()),
                getString(R.string.analysis_reading, analysis.getReading()),
                getString(R.string.analysis_pronunciation, analysis.getPronunciation()),
        };

        ArrayList<String> resultStrings = new ArrayList<>();
        for (String s : possibleStrings) {
            // The check runs on the formatted string, so a field whose value contains an asterisk
            // drops its whole chip, label included. The components chip stays even when all three
            // parts were dropped, because its text then holds no asterisk.
            if (!s.isEmpty() && !s.contains("*")) {
                resultStrings.add(s);
            }
        }

        for (String s : resultStrings) {
            Chip c = new Chip(context);
            c.setChipDrawable(ChipDrawable.createFromResource(context, R.xml.default_chip));
            c.setChipBackgroundColor(context.getResources().getColorStateList(UiUtils.randomKeepColor()));
            c.setText(s);

            chipGroup.addView(c);
        }
    }

    /**
     * Stops playback only when type 6 is current, so audio of any other type keeps playing;
     * without a connection nothing happens.
     */
    private void stopSpeech() {
        if (mediaHelper.isConnected()) {

            int currentSessionId = PlaybackManager.getPlaylistType();
            int audioType = 6;
            if (currentSessionId == audioType) {
                mediaHelper.getMediaController().getTransportControls().stop();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adContainer is assigned in onCreateView, so this relies on the view having been created
        // first.
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public void onStart() {
        super.onStart();
        mediaHelper.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stopSpeech runs before disconnect because it only acts while the controller is
        // connected.
        stopSpeech();
        mediaHelper.disconnect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialog1 -> {
            FrameLayout bottomSheetDialog = (FrameLayout) ((BottomSheetDialog) dialog1).findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetDialog);
            behavior.setPeekHeight(Resources.getSystem().getDisplayMetrics().heightPixels);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    /**
     * analysis and mediaHelper are set here, before onCreateView, which reads analysis at once for
     * the title, the chips and the lookup. The word_analysis key must match the one newInstance
     * writes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        Bundle bundle = getArguments();
        analysis = (HtmlCleaner) bundle.getParcelable("word_analysis");
        mediaHelper = new AudioPlayerController(this.context, AudioPlayerService.class, new PlaybackCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // apply theme
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()));

        View v = inflater.inflate(R.layout.bottom_sheet_word_analysis, container, false);

        v.findViewById(R.id.close).setOnClickListener(v1 -> dismiss());
        v.findViewById(R.id.add_2_wordbook_btn).setOnClickListener(v1 -> WordBook.addWord(context, analysis.getSurface(), null));

        ((TextView)v.findViewById(R.id.kanji)).setText(analysis.getSurface());
        AppCompatImageButton readButton = (AppCompatImageButton) v.findViewById(R.id.read_btn);
        // set icon according to dark mode
        if (UiUtils.isNightMode()) {
            readButton.setImageResource(R.drawable.ic_playing_holo_dark);
        }
        else {
            readButton.setImageResource(R.drawable.ic_playing_holo_light);
        }

        SpinKitView progressBar = (SpinKitView) v.findViewById(R.id.read_processing);
        readButton.setOnClickListener(view -> {
            UiUtils.pulseView(readButton, 200);
            // synthesize the speech first unless its audio is already available
            if (audioPath == null || audioPath.isEmpty()) {
                // The button is swapped for the spinner until ButtonSpeechCallback, which is given
                // both views, handles the synthesis result.
                readButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                
                Text2SpeechUtils.synthesize(context, analysis.getSurface(), "ja-JP", new ButtonSpeechCallback(this, readButton, progressBar));
            }
            else {
                playSpeech();
            }
        });

        // Each view is found just before the method that uses it: chipGroup before
        // showAnalysisChips, and the progress layout and list before setupRecyclerView and
        // loadSentences.
        chipGroup = (ChipGroup) v.findViewById(R.id.analysis);
        showAnalysisChips();

        processingLayout = (LinearLayout) v.findViewById(R.id.processing);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        setupRecyclerView();

        // setup ads
        adContainer = (FrameLayout) v.findViewById(R.id.fl_adplaceholder);

        loadSentences();
        return v;
    }

    @Override
    public void onDestroy() {
        // The shared queue is cleared only when type 6 is current, so another type's queue
        // survives this dialog.
        super.onDestroy();
        if (PlaybackManager.getPlaylistType() == 6)
            PlaybackManager.clearPlaylist();
    }

    /**
     * Passed to the controller in onAttach. Both handlers are empty and onSessionDestroyed()
     * forwards null to the empty state handler, so this dialog does not react to playback changes.
     */
    private class PlaybackCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }
    }
}
