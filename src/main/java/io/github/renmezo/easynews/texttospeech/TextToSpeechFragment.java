/*
 * Turns typed or pasted text into speech: the user picks a language, then a voice chip, and the
 * speak button sends text and voice to Text2SpeechUtils.synthesize, writes the returned Base64
 * audio to text2speech_audio.mp3 in the app's files directory and plays it as a one-item playlist
 * of type 6. Voices come from LanguageEngine.fetchVoices, grouped by language in voicesByLanguage.
 * Synthesis is gated by CoinUtils.canUseQuiz, and TtsMediaCallback spends a coin when synthesized
 * audio starts playing for a user who is not logged in. lastText and voiceChanged let a repeat tap
 * replay the saved file instead of synthesizing again.
 */
package io.github.renmezo.easynews.texttospeech;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.Text2SpeechPrefs;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.dialog.StringListDialog;
import io.github.renmezo.easynews.utils.google_language.LanguageEngine;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;
import io.github.renmezo.easynews.utils.google_language.Voice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TextToSpeechFragment extends Fragment {

    private EditText inputText;
    private ImageButton pasteButton;
    private ImageButton clearButton;
    private LinearLayout voicesContainer;
    private Button speakButton;
    private ImageButton playingIndexButton;
    private ProgressBar progressBar;
    private FrameLayout adContainer;

    /**
     * Text of the last synthesis request; an unchanged text with no voice change replays the saved
     * file. Cleared by onDestroy together with the file.
     */
    private String lastText = "";
    private Context context;
    private AudioPlayerController mediaController;
    /**
     * Set when a synthesis request starts and cleared when its coin is spent, so each synthesis is
     * charged at most once and a replay alone does not charge.
     */
    private boolean isPlaying = false;

    /**
     * Key into voicesByLanguage, restored from Text2SpeechPrefs in onViewCreated and saved again
     * whenever the user picks a language.
     */
    private String selectedLanguage = "";
    /**
     * Set together with selectedVoiceCode from the checked chip; both must be non-empty before the
     * speak button goes on.
     */
    private String selectedVoiceName = "";
    private String audioPath = "";
    private String selectedVoiceCode = "";
    private ChipGroup voiceChipGroup;
    /**
     * Set by the chip listener so that the next tap synthesizes even when the text equals
     * lastText; reset before the coin check.
     */
    private boolean voiceChanged;
    private Map<String, ArrayList<Voice>> voicesByLanguage;
    private ArrayList<String> languageNames;
    private Chip languageChip;

    /**
     * Runs from the fetchVoices callback. On a null map a snackbar is shown and languageNames
     * keeps its previous value, which starts out null; otherwise the names are copied from the
     * map's keys in the map's own iteration order.
     */
    private void loadVoices() {
        voicesByLanguage = Text2SpeechUtils.getVoiceMap(context, "KEY_LANGUAGE_NAME");
        if (voicesByLanguage == null) {
            UiUtils.showSnackbar(getString(R.string.list_voices_failed));
        } else {
            languageNames = new ArrayList<>();
            languageNames.addAll(voicesByLanguage.keySet());
            if (!selectedLanguage.isEmpty()) showVoices();
        }
    }

    /**
     * Does nothing while the controller is not connected. If the current playlist is already type
     * 6, the controller is sent COMMAND_CLEAR_SESSION_METADATA before a single item for audioPath
     * replaces the playlist, and then the string "0" is passed to playFromMediaId on the object
     * returned by getTransportControls().
     */
    private void playAudio() {
        if (mediaController.isConnected()) {
            ArrayList<AudioItem> audioItems = new ArrayList<>();
            audioItems.add(new AudioItem(audioPath, "TEXT_2_SPEECH", "", "",
                    audioPath));

            if (PlaybackManager.getPlaylistType() == 6) {
                mediaController.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
            }
            PlaybackManager.setPlaylist(context, audioItems, 6);
            mediaController.getMediaController().getTransportControls()
                    .playFromMediaId(String.valueOf(0), null);
        }
    }


    /**
     * Rebuilds the voice chips for selectedLanguage. The list is edited in place, so the list
     * stored in voicesByLanguage loses the removed voices for later calls too. When the language
     * has no entry nothing changes, leaving the earlier chips and listener.
     */
    private void showVoices() {
        final ArrayList<Voice> voices = voicesByLanguage == null ? null : voicesByLanguage.get(selectedLanguage);
        Set<String> voicesSet = new HashSet<>();
        if (voices != null) {

            boolean have_wavenet = false;
            // First pass drops any voice whose type, gender and display name repeat an earlier
            // one, and notes whether any Wavenet voice exists. Example: keys Wavenet_g_A,
            // Standard_g_A, Wavenet_g_A leave the first two after this pass and only the first
            // after the next.
            for (Iterator<Voice> iterator = voices.listIterator(); iterator.hasNext(); ) {
                Voice item = iterator.next();
                String keyItem = item.getType() + "_" + item.getGender() + "_" + item.getDisplayName();
                if (item.getType().equals("Wavenet")) {
                    have_wavenet = true;
                }
                if (!voicesSet.add(keyItem)) {
                    iterator.remove();
                }
            }

            // prefer Wavenet voices over Standard ones when both exist
            for (Iterator<Voice> iterator = voices.listIterator(); iterator.hasNext(); ) {
                Voice item = iterator.next();
                if (have_wavenet) {
                    if (item.getType().equals("Standard")) {
                        iterator.remove();
                    }
                }
            }
            // Chips are added in the same order as voices, so a chip's child index equals its
            // voice's index; clearing first keeps that true across rebuilds.
            voiceChipGroup.removeAllViews();

            for (int i = 0; i < voices.size(); i++) {
                Chip chip = new Chip(context);

                ChipDrawable chipDrawable = ChipDrawable.createFromResource(context, R.xml.choice_chip);
                chip.setChipDrawable(chipDrawable);
                chip.setChipBackgroundColor(context.getResources().getColorStateList(UiUtils.randomKeepColor()));

                // The close icon slot shows a female or male symbol chosen by
                // Text2SpeechUtils.isFemale.
                chip.setCloseIconVisible(true);
                if (Text2SpeechUtils.isFemale(voices.get(i))) {
                    chip.setCloseIcon(getResources().getDrawable(R.drawable.female));
                } else {
                    chip.setCloseIcon(getResources().getDrawable(R.drawable.male));
                }

                Voice item = voices.get(i);
                chip.setText(item.getDisplayName());
                chip.setCheckedIcon(getResources().getDrawable(R.drawable.ic_done));
                voiceChipGroup.addView(chip, i);
            }
            // A cleared check or an unknown id empties both selection fields, which makes the
            // speak button ask for a voice; a checked chip maps back to its voice through
            // indexOfChild.
            voiceChipGroup.setOnCheckedChangeListener((group, checkedId) -> {
                Chip chip = group.findViewById(checkedId);
                if (chip == null || checkedId == View.NO_ID) {
                    selectedVoiceName = "";
                    selectedVoiceCode = "";
                    return;
                }
                int chipIndex = group.indexOfChild(chip);
                TextToSpeechFragment.this.selectedVoiceName = voices.get(chipIndex).getName();
                selectedVoiceCode = voices.get(chipIndex).getLanguageCode();
                voiceChanged = true;
            });
        }
    }

    private void stopPlayback() {
        if (!mediaController.isConnected())
            return;
        if (PlaybackManager.getPlaylistType() == 6) {
            mediaController.getMediaController().getTransportControls().stop();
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

        // sync with Mediacontroller
        mediaController.connect();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops before disconnecting, because stopPlayback returns early once the controller is no
        // longer connected.
        stopPlayback();
        mediaController.disconnect();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // languageNames and voicesByLanguage are set only when this callback's next runs.
        LanguageEngine.loadVoices(context, new LanguageEngine.LoadCallback() {
            @Override
            public void next() {
                loadVoices();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(clearButton, 123);
                inputText.getText().clear();
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.pulseView(pasteButton, 123);
                ClipboardManager clipBoard = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                // Only the first clip item is used, and only when the clip is plain text or HTML;
                // its text is appended to the end of the input rather than replacing it.
                if (clipBoard != null) {
                    if (clipBoard.hasPrimaryClip()) {
                        ClipDescription clipDescription = clipBoard.getPrimaryClipDescription();
                        ClipData clipData = clipBoard.getPrimaryClip();
                        if (clipData != null && clipDescription != null) {
                            if (clipDescription.hasMimeType(
                                    ClipDescription.MIMETYPE_TEXT_PLAIN) || clipDescription
                                    .hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
                                inputText.append(clipData.getItemAt(0).getText());
                            }
                        }
                    }
                }
            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedLanguage.isEmpty()) {
                    UiUtils.showSnackbar(
                            getString(R.string.please_select_language));
                    return;
                }
                if (selectedVoiceName.isEmpty() || selectedVoiceCode.isEmpty()) {
                    UiUtils.showSnackbar(
                            getString(R.string.please_select_voice));
                    return;
                }
                final String text = inputText.getText().toString();
                if (mediaController.isPlaying())
                    mediaController.getMediaController().getTransportControls().pause();

                if (text.isEmpty()) {
                    // The message ends with a character built from a code point by
                    // UiUtils.codePointToString.
                    String finalText = getString(R.string.input_cannot_be_empty) +
                            UiUtils.codePointToString(0x1F61E);
                    Snackbar.make(speakButton, finalText, Snackbar.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Same text and no voice change skips synthesis and the coin check and replays the
                // saved file at audioPath.
                if (text.equals(lastText) && !voiceChanged) {
                    if (text.equals(lastText)) {
                        playAudio();
                    }
                    return;
                }
                // Reset before the coin check, so it is cleared even when the request is refused.
                voiceChanged = false;

                if (CoinUtils.canUseQuiz(context)) {
                    // lastText is recorded as soon as the request starts; onError and a failed
                    // write clear it again.
                    lastText = text;
                    isPlaying = true;
                    progressBar.setVisibility(View.VISIBLE);

                    Text2SpeechUtils.synthesize(context, selectedVoiceName, text, selectedVoiceCode,
                            new SpeechCallback() {
                                @Override
                                public void onResult(String audioContent) {
                                    // The Base64 result is written to a fixed file; the old file
                                    // is deleted first, so opening it in append mode starts from
                                    // an empty file.
                                    byte[] soundBytes = Base64.decode(audioContent, Base64.DEFAULT);
                                    File file = new File(
                                            context.getFilesDir() + "/text2speech_audio.mp3");
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    lastText = text;
                                    try (FileOutputStream stream = new FileOutputStream(file, true)) {
                                        stream.write(soundBytes);
                                        stream.close();

                                        // audioPath is set and playback starts only after a
                                        // complete write; on IOException neither happens and the
                                        // progress bar is hidden.
                                        audioPath = file.getAbsolutePath();
                                        playAudio();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        lastText = "";
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    // Errors hide the progress bar and clear lastText;
                                    // audioPath and isPlaying keep their earlier values.
                                    lastText = "";
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

                } else {
                    String neededCoins = getString(
                            R.string.text_to_speech_cost);
                    String msg = getString(R.string.eler_coin_not_enough,
                            neededCoins);
                    UiUtils.showCoinDialog(context, msg);
                }
            }
        });
        // Restores the saved language; an empty preference leaves the voice area as laid out and
        // builds no chips.
        selectedLanguage = Text2SpeechPrefs.getSelectedLang(context);
        if (!selectedLanguage.isEmpty()) {
            voicesContainer.setVisibility(View.VISIBLE);
            languageChip.setText(selectedLanguage);
            showVoices();
        }
        // Each tap builds a new chooser over languageNames; choosing an item saves the language to
        // Text2SpeechPrefs and rebuilds the chips for it.
        languageChip.setOnClickListener((clickedView) -> {
            StringListDialog languageChooser = StringListDialog.newInstance(
                    languageNames, false);
            languageChooser.setItemListener((position) -> {
                selectedLanguage = languageNames.get(position);
                voicesContainer.setVisibility(View.VISIBLE);
                languageChip.setText(selectedLanguage);
                Text2SpeechPrefs.setSelectedLang(context, selectedLanguage);
                showVoices();
            });
            languageChooser.show(getActivity().getSupportFragmentManager(), languageChooser.getTag());
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for the listeners, callbacks and onDestroy, which all read it; the
        // controller is built with TtsMediaCallback to receive playback state.
        this.context = context;
        mediaController = new AudioPlayerController(
                this.context,
                AudioPlayerService.class,
                new TtsMediaCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text_to_speech, container, false);
        inputText = rootView.findViewById(R.id.text);

        pasteButton = rootView.findViewById(R.id.paste_btn);
        if (UiUtils.isNightMode()) {
            pasteButton.setImageResource(R.drawable.ic_paste_holo_dark);
        } else {
            pasteButton.setImageResource(R.drawable.ic_paste_holo_light);
        }

        clearButton = rootView.findViewById(R.id.clear_all);
        if (UiUtils.isNightMode()) {
            clearButton.setImageResource(R.drawable.ic_clear_all_holo_dark);
        } else {
            clearButton.setImageResource(R.drawable.ic_clear_all_holo_light);
        }

        progressBar = rootView.findViewById(R.id.prepare_progressbar);
        playingIndexButton = rootView.findViewById(R.id.speech_playing_index_btn);
        if (UiUtils.isNightMode()) {
            playingIndexButton.setImageResource(R.drawable.ic_playing_holo_dark);
        } else {
            playingIndexButton.setImageResource(R.drawable.ic_playing_holo_light);
        }
        speakButton = rootView.findViewById(R.id.text2speech_btn);
        adContainer = rootView.findViewById(R.id.fl_adplaceholder);
        voicesContainer = rootView.findViewById(R.id.available_speeches_constainer);
        languageChip = rootView.findViewById(R.id.select_language);
        voiceChipGroup = rootView.findViewById(R.id.available_speeches);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forgets lastText and deletes the saved file, so a later speak tap with non-empty text
        // cannot take the replay path.
        lastText = "";
        File file = new File(context.getFilesDir() + "/text2speech_audio.mp3");
        if (file.exists()) {
            file.delete();
        }
    }

    private class TtsMediaCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null) {
                // Ignores states while the playlist is not type 6, so playback of other playlist
                // types leaves these views alone.
                if (PlaybackManager.getPlaylistType()
                        != 6) {
                    return;
                }
                // On playing, the progress bar gives way to the playing indicator. For a user who
                // is not logged in, spendCoinForSpeed runs only if isPlaying is still set, then
                // the flag is cleared; example: synthesis sets it true, the first playing state
                // spends, and later playing states after pauses or replays spend nothing.
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    progressBar.setVisibility(View.GONE);
                    playingIndexButton.setVisibility(View.VISIBLE);
                    {
                        if (!NetworkUtils.isLoggedIn(context)){
                            if (isPlaying) {
                                CoinUtils.spendCoinForSpeed();
                                isPlaying = false;
                            }
                        }

                    }
                } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    playingIndexButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
        }

        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
        }

    }
}
