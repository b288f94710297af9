/*
 * Hosts a press-and-hold speech-to-text screen. Holding the mic button records audio, and lifting
 * it, or a 60-second RecordingTimer running out, stops recording and sends the result for
 * transcription. The text then appears in a SpeechResultDialog along with the chosen target
 * language and a voice for it. onAttach keeps the context and onCreateView binds the views.
 * onViewCreated chains language engine initialization and preparation before setupLanguages fills
 * both language pickers and sets engineReady, which a mic press checks first. Chosen languages are
 * saved to preferences and restored on the next setup, and the package-private mic button,
 * progress bar, timer and tick counter are shared with RecordingTimer.
 */
package io.github.renmezo.easynews.e.b.speechtotext;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.speech.SpeechToText;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.utils.google_language.LanguageEngine;
import io.github.renmezo.easynews.utils.google_language.Speech2TextUtils;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;
import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;
import io.github.renmezo.easynews.utils.google_language.Voice;
import io.github.renmezo.easynews.adapter.DialogItemListeners;
import io.github.renmezo.easynews.dialog.StringListDialog;

import java.util.ArrayList;
import java.util.Map;

public class SpeechToTextFragment extends Fragment {

    private Context context;

    FloatingActionButton micButton;
    CircleProgressBar progressBar;
    private Button fromLanguageButton, toLanguageButton;
    /**
     * Parallel lists: the name at an index belongs to the code at the same index in the matching
     * codes list.
     */
    private ArrayList<String>
            speechLanguageNames, speechLanguageCodes,
            translateLanguageNames, translateLanguageCodes;

    /**
     * Voices keyed by language code; finishRecording takes the first voice listed for the target
     * code.
     */
    private Map<String, ArrayList<Voice>> voicesByLanguage;
    private String selectedSpeechLanguage, selectedTranslateLanguage,
            selectedSpeechCode, selectedTranslateCode;
    /**
     * Positions of the current selections in the names and codes lists; both fall back to 0 when a
     * saved code cannot be used.
     */
    private int translateLanguageIndex = 0, speechLanguageIndex = 0;
    /**
     * True from a mic press that starts recording until the stop; the finger-lift handler stops
     * recording only while it is set.
     */
    private boolean recording = false;
    /**
     * Set only after the engine is prepared and setupLanguages has run; until then a mic press
     * only shows a toast.
     */
    private boolean engineReady;
    private LinearLayout processingLayout;
    CountDownTimer recordingTimer;
    /**
     * Ticks since the current recording started; it drives the progress bar and goes back to 0
     * whenever recording stops.
     */
    int tickCount;
    private FrameLayout adContainer;
    private SpeechRecorder recorder;

    public SpeechToTextFragment() {
        // Required empty public constructor
    }

    private void setupLanguages() {
        // Element 0 holds display names and element 1 the matching codes; null means the lists
        // could not be fetched, so the target picker lists stay unset.
        ArrayList<String>[] languages = GoogleLanguageUtils.fetchLanguageLists(context);
        if (languages == null) {
            UiUtils.showToast(getString(R.string.list_support_languages_failed), Toast.LENGTH_SHORT);
        } else {
            translateLanguageNames = languages[0];
            translateLanguageCodes = languages[1];

            selectedTranslateCode = LanguagePrefs.getSpeechToTextToLangCode(context);
            // A saved code absent from the list gives indexOf -1, and an empty one means nothing
            // was saved; either way the first entry becomes the selection.
            translateLanguageIndex = translateLanguageCodes.indexOf(selectedTranslateCode);
            if (selectedTranslateCode.isEmpty() || translateLanguageIndex < 0) {
                translateLanguageIndex = 0;
                selectedTranslateCode = translateLanguageCodes.get(translateLanguageIndex);
            }
            selectedTranslateLanguage = translateLanguageNames.get(translateLanguageIndex);
            toLanguageButton.setText(selectedTranslateLanguage);
        }
        toLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringListDialog stringListDialog = StringListDialog.newInstance(translateLanguageNames, false);
                stringListDialog.setItemListener(new DialogItemListeners.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        selectedTranslateLanguage = translateLanguageNames.get(position);
                        translateLanguageIndex = position;
                        selectedTranslateCode = translateLanguageCodes.get(position);
                        toLanguageButton.setText(selectedTranslateLanguage);
                        // Saving the code lets the next setupLanguages call restore this choice.
                        LanguagePrefs.setSpeechToTextToLangCode(context, selectedTranslateCode);
                    }
                });

                stringListDialog.show(getActivity().getSupportFragmentManager(), stringListDialog.getTag());
            }
        });

        // setup voices
        voicesByLanguage = Text2SpeechUtils.getVoiceMap(context, "KEY_LANGUAGE_CODE");
        // A null map only warns; finishRecording then passes an empty voice name.
        if (voicesByLanguage == null) {
            UiUtils.showToast(getString(R.string.list_voices_failed), Toast.LENGTH_SHORT);
        }

        // setup speech text languages
        ArrayList<String>[] speechLanguages = Speech2TextUtils.listSupportedLanguages(context);
        if (speechLanguages == null) {
            UiUtils.showToast(getString(R.string.list_speech_to_text_support_languages_failed), Toast.LENGTH_SHORT);
        } else {
            speechLanguageNames = speechLanguages[0];
            speechLanguageCodes = speechLanguages[1];
            // Same restore-or-fall-back-to-first rule as the target language, applied to the
            // speech language lists.
            selectedSpeechCode = LanguagePrefs.getSpeechToTextFromLangCode(context);
            speechLanguageIndex = speechLanguageCodes.indexOf(selectedSpeechCode);
            if (selectedSpeechCode.isEmpty() || speechLanguageIndex < 0) {
                speechLanguageIndex = 0;
                selectedSpeechCode = speechLanguageCodes.get(speechLanguageIndex);
            }
            selectedSpeechLanguage = speechLanguageNames.get(speechLanguageIndex);
            fromLanguageButton.setText(selectedSpeechLanguage);
        }
        fromLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StringListDialog stringListDialog = StringListDialog.newInstance(speechLanguageNames, true);
                stringListDialog.setItemListener(new DialogItemListeners.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int position) {
                        selectedSpeechLanguage = speechLanguageNames.get(position);
                        speechLanguageIndex = position;
                        selectedSpeechCode = speechLanguageCodes.get(position);
                        fromLanguageButton.setText(selectedSpeechLanguage);
                        LanguagePrefs.setSpeechToTextFromLangCode(context, selectedSpeechCode);
                    }
                });

                stringListDialog.show(getActivity().getSupportFragmentManager(), stringListDialog.getTag());
            }
        });
    }

    public static SpeechToTextFragment newInstance() {
        return new SpeechToTextFragment();
    }

    final void updateMicButton(){
        // Shows the recording icon while the flag is true and the off icon otherwise, so callers
        // set the flag before calling this.
        micButton.setImageResource(recording?
                R.drawable.ic_mic_holo_dark:
                R.drawable.ic_mic_off_holo_dark);
        micButton.setClickable(true);
    }

    private void startRecordingState() {
        // The flag is set even if prepare fails inside the recorder, so a finger lift still runs
        // the stop path, and stopRecording then does nothing.
        recording = true;
        recorder.startRecording();
    }

    final void finishRecording(){
        recording = false;
        recorder.stopRecording();

        // loading
        processingLayout.setVisibility(View.VISIBLE);

        String audioPath = speechLanguageCodes.get(speechLanguageIndex);

        // The processing overlay shown above is hidden again on both success and error.
        SpeechToText.transcribe(context, audioPath, new SpeechToText.SpeechCallback() {
            @Override
            public void suc(String result) {
                String voiceName = "";
                // With no map or no entry for the target code, the voice name stays empty.
                if (voicesByLanguage != null && voicesByLanguage.containsKey(selectedTranslateCode)) {
                    ArrayList<Voice> voices = voicesByLanguage.get(selectedTranslateCode);
                    Voice voice = voices.get(0);
                    voiceName = voice.getName();
                }

                processingLayout.setVisibility(View.GONE);

                // Showing the dialog casts the context to MainActivity, so the fragment must be
                // attached to that activity; both language names are passed as shown on the
                // buttons.
                SpeechResultDialog.newInstance(
                        selectedSpeechLanguage,
                        selectedTranslateLanguage,
                        result,
                        voiceName,
                        translateLanguageCodes.get(translateLanguageIndex)
                ).show(
                        ((MainActivity) context).getSupportFragmentManager(),
                        SpeechResultDialog.TAG
                );

            }

            @Override
            public void onError() {
                processingLayout.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2828 is the code the mic press uses when it asks for RECORD_AUDIO; results for any other
        // code go to the superclass.
        if (requestCode == 2828) {
            if (permissions.length == 1 &&
                    grantResults.length == 1 ) {

                switch (grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:

                        break;
                    default:

                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is requested again on every resume, into the placeholder from the layout.
        AdLoader.showBannerAd(context, adContainer);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing on stop frees the MediaRecorder and deletes the cached audio file; the next
        // recording creates a new MediaRecorder.
        recorder.release();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Preparation starts only after initialization calls back, and setupLanguages runs before
        // engineReady is set, so the lists are filled before any press can start recording.
        LanguageEngine.initialize(context, new LanguageEngine.LoadCallback() {
            @Override
            public void next() {
                io.github.renmezo.easynews.utils.google_language.LanguageEngine.prepare(context, new LanguageEngine.LoadCallback() {
                    @Override
                    public void next() {
                        setupLanguages();
                        engineReady = true;
                    }
                });
            }
        });

        recorder = SpeechRecorder.getInstance(context);
        // Returns true for finger down and finger up so the listener consumes them; any other
        // action returns false.
        micButton.setOnTouchListener((view1, motionEvent) -> {
            boolean permited = false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Skipped when no session is active, for example after the timer already
                    // finished it or when the press did not start one.
                    if (recording) {
                        // finishRecording runs before updateMicButton so the icon switches to off;
                        // the timer is then cancelled and dropped so onFinish cannot stop the
                        // session a second time.
                        finishRecording();
                        UiUtils.pulseView(micButton, 200);
                        updateMicButton();
                        progressBar.setVisibility(View.INVISIBLE);
                        progressBar.setProgress(0);
                        recordingTimer.cancel();
                        recordingTimer = null;
                        tickCount = 0;
                    }
                    permited = true;
                    break;
                case MotionEvent.ACTION_DOWN:
                    UiUtils.pulseView(micButton, 200);
                    // Checks run in order: engine ready, enough coins, then microphone permission,
                    // and recording starts only when all three pass.
                    if (engineReady) {
                        if (CoinUtils.canUseQuiz(context)) {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                // 60000 ms in 100 ms steps matches the 600 progress steps set in
                                // onCreateView; onFinish ends the session if the finger is still
                                // down.
                                recordingTimer = new RecordingTimer(this,60000,100);
                                recordingTimer.start();

                                progressBar.setVisibility(View.VISIBLE);
                                startRecordingState();
                                // Called after startRecordingState so the icon reflects the
                                // recording flag that was just set.
                                updateMicButton();
                            } else {
                                // Without permission, nothing records on this press; the answer
                                // arrives in onRequestPermissionsResult under 2828.
                                requestPermissions(
                                        new String[]{Manifest.permission.RECORD_AUDIO},
                                        2828);
                            }
                        } else {
                            String message = getString(R.string.eler_coin_not_enough, getString(R.string.speech_to_text_cost));
                            UiUtils.showCoinDialog(context, message);
                        }
                    } else {
                        UiUtils.showToast(getString(R.string.preparing_language_engine), Toast.LENGTH_SHORT);
                    }
                    permited = true;
                    break;
            }
            return permited;
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for language setup, preferences, recorder creation and dialogs; onViewCreated
        // relies on it already being set.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_speech_to_text, container, false);

        fromLanguageButton = view.findViewById(R.id.speech_from);
        toLanguageButton = view.findViewById(R.id.translate_to);
        ImageButton exchangeBtn = view.findViewById(R.id.exchange_btn);
        // The exchange icon follows night mode.
        if (UiUtils.isNightMode()) {
            exchangeBtn.setImageResource(R.drawable.ic_exchange_holo_dark);
        } else{
            exchangeBtn.setImageResource(R.drawable.ic_exchange_holo_light);
        }

        micButton = view.findViewById(R.id.mic);
        progressBar = view.findViewById(R.id.circle_progress);
        // one step per timer tick: 60 s at 100 ms
        progressBar.setMax(600);
        processingLayout = view.findViewById(R.id.processing);

        adContainer = view.findViewById(R.id.fl_adplaceholder);

        return view;
    }

}
