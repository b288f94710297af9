/*
 * Shows a dialog where text is typed, pasted or passed in, and then spoken aloud. When the
 * playback session connects, voices are loaded first, and then the text given to newInstance is
 * put in the editor and spoken. Speaking detects the text's language and picks the first voice
 * listed for it. It then requests synthesized audio, writes the decoded bytes to one file in app
 * storage, and queues that file with PlaybackManager as type 6. lastSpokenText and audioFilePath
 * cache the last result, so repeating the same text replays the file without a new request or coin
 * check.
 */
package io.github.renmezo.easynews.dialog2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.LanguageDetectCallback;
import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;
import io.github.renmezo.easynews.utils.google_language.LanguageEngine;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;
import io.github.renmezo.easynews.utils.google_language.Voice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class TextToSpeechDialog extends DialogFragment {

    private Context appContext;
    /**
     * Maps a language code to the voices available for it. It is null when loading failed, and
     * then speakText rejects every detected language as unsupported.
     */
    private Map<String , ArrayList<Voice>> languageVoices;

    private EditText inputText;
    private ProgressBar progressBar;
    private ImageButton playingIndicatorButton;
    private ImageButton clearButton;
    private ImageButton pasteButton;
    private FloatingActionButton speakButton;
    private RelativeLayout speakButtonContainer;

    /**
     * Created in onAttach, so every method that uses it depends on the fragment having been
     * attached. Connecting it triggers voice loading through PlaybackSession.onConnected.
     */
    private AudioPlayerController playbackSession;
    /**
     * One shared set, created eagerly and never reassigned here. Every call to startPulseAnimation
     * reuses it, and a paused state cancels it.
     */
    private AnimatorSet pulseAnimatorSet = new AnimatorSet();

    /**
     * Holds the text whose audio currently sits at audioFilePath. Both fields start empty and are
     * reset together in onDestroy.
     */
    private String lastSpokenText = "";
    private String audioFilePath = "";

    /**
     * When true, the next playing state for a logged-out user spends coins through
     * CoinUtils.spendCoinForSpeed. The flag is then cleared, so the charge happens once.
     */
    private boolean autoPlayPending = false;

    /**
     * Set once the text from the arguments has been put in the editor, so a later reconnect keeps
     * the user's edits.
     */
    private boolean argumentTextLoaded = false;

    /**
     * Runs from PlaybackSession.onConnected after voices load, so speakText can find a voice and
     * playCachedAudio sees a connected session. The text comes from the same key that newInstance
     * writes.
     */
    private void loadTextFromArguments() {
        if (getArguments() != null && !argumentTextLoaded) {
            argumentTextLoaded = true;
            String text = getArguments().getString("text_to_speech_text");
            inputText.setText(text);
            speakText(text);
        }
    }

    /**
     * Scales the view between 80% and 100% on both axes over 800 ms. It reverses forever, so the
     * view keeps pulsing until the shared set is cancelled.
     */
    private void startPulseAnimation(View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f, 1.0f).setDuration(800);
        scaleX.setInterpolator(new AccelerateInterpolator());
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.REVERSE);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f, 1.0f).setDuration(800);
        scaleY.setInterpolator(new AccelerateInterpolator());
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);

        pulseAnimatorSet.playTogether(scaleX, scaleY);
        pulseAnimatorSet.start();
    }

    /**
     * Runs only after LanguageEngine has finished loading voices. A null map is reported once here
     * and afterwards makes every language unsupported.
     */
    private void loadVoices() {
        languageVoices = Text2SpeechUtils.getVoiceMap(appContext, "KEY_LANGUAGE_CODE");
        if (languageVoices == null) {
            UiUtils.showSnackbar(getString(R.string.list_voices_failed));
        }
    }

    /**
     * Stores the text under the key that loadTextFromArguments later reads, so the dialog speaks
     * it automatically once the session connects.
     */
    public static TextToSpeechDialog newInstance(String text) {
        TextToSpeechDialog dialog = new TextToSpeechDialog();

        Bundle args = new Bundle();
        args.putString("text_to_speech_text", text);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Builds a one-item queue whose id and media path are both audioFilePath, then starts it as
     * type 6.
     */
    private void playCachedAudio() {
        // only when the media session is connected
        if (playbackSession.isConnected()) {
            ArrayList<AudioItem> items = new ArrayList<>();
            items.add(new AudioItem(audioFilePath, "TEXT_2_SPEECH", "", "", audioFilePath));
            // 6 is the text-to-speech playback type
            if (PlaybackManager.getPlaylistType() == 6) {
                // If text-to-speech audio is already current, the clear-metadata command is sent
                // before the new file is queued.
                playbackSession.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
            }
            PlaybackManager.setPlaylist(appContext, items, 6);
            // Passes index 0 as a string, which matches the single item just queued.
            playbackSession.getMediaController().getTransportControls().playFromMediaId(Integer.toString(0), null);
        }

    }

    /**
     * First handles any playback in progress and rejects empty input. It then either requests
     * fresh audio, when the text differs from lastSpokenText, or replays the cached file. For
     * example, pressing speak twice on "hello" makes one detection and synthesis request; the
     * second press goes straight to playCachedAudio.
     */
    private void speakText(final String text) {
        if (playbackSession.isPlaying()) {
            playbackSession.getMediaController().getTransportControls().pause();
        }
        // The empty check comes before the cache comparison. So an empty string never replays
        // anything, even though lastSpokenText also starts empty.
        if (text.isEmpty()) {
            UiUtils.showToast(getString(R.string.input_cannot_be_empty) + UiUtils.codePointToString(0x1F61E), Toast.LENGTH_SHORT);
            return;
        }
        if (!text.equals(lastSpokenText)) {
            // The coin check applies only to new text; replaying cached audio costs nothing.
            if (CoinUtils.canUseQuiz(appContext)) {
                GoogleLanguageUtils.detectLanguage(appContext, text, new LanguageDetectCallback() {
                    @Override
                    public void onResult(String sourceText, String languageCode) {
                        // An unsupported language, or a voice map that failed to load, ends the
                        // flow here with a snackbar.
                        if(languageVoices == null || !languageVoices.containsKey(languageCode)) {
                            UiUtils.showSnackbar(getString(R.string.language_not_support_speech));
                            progressBar.setVisibility(View.GONE);
                            return;
                        }
                        // Always uses the first voice listed for the detected language.
                        String voiceName = languageVoices.get(languageCode).get(0).getName();
                        Text2SpeechUtils.synthesize(appContext, text, voiceName, new SpeechCallback() {
                            @Override
                            public void onResult(String encode) {
                                byte[] decoded = Base64.decode(encode, Base64.DEFAULT);
                                // One fixed file is reused for every request, so each new
                                // synthesis replaces the previous audio and only the latest text
                                // can be cached.
                                File myDir = new File(appContext.getFilesDir() +"/image2text-audio.mp3");
                                if (myDir.exists()) {
                                    myDir.delete();
                                }

                                try {
                                    FileOutputStream out = new FileOutputStream(myDir, true);
                                    try {
                                        out.write(decoded);
                                    } finally {
                                        out.close();
                                    }
                                    // The cache fields change only after a successful write. If
                                    // writing fails, the same text is requested again on the next
                                    // press.
                                    audioFilePath = myDir.getAbsolutePath();
                                    lastSpokenText = text;
                                    autoPlayPending = true;
                                    playCachedAudio();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    UiUtils.showSnackbar(e.toString());
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onError(String errorMsg) {
                                UiUtils.showSnackbar(errorMsg);
                                // Hides the progress bar that the connection step showed, so the
                                // spinner does not stay up after a failed request.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        //show error
                        UiUtils.showToast(UiUtils.getString2(R.string.cannot_detect_language_code), Toast.LENGTH_SHORT);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                // Without enough coins, no request is made and a dialog shows the text-to-speech
                // cost.
                String coin = appContext.getString(R.string.text_to_speech_cost);
                String dialogMsg = appContext.getString(R.string.eler_coin_not_enough, coin);
                UiUtils.showCoinDialog(appContext, dialogMsg);
            }
        } else if (text.equals(lastSpokenText)) {
            playCachedAudio();
        }
    }

    /**
     * Acts only when connected and only on type 6 playback, so audio of any other type keeps
     * running when onStop calls this.
     */
    private void stopPlayback() {
        if (!playbackSession.isConnected()) return;
        if (PlaybackManager.getPlaylistType() == 6) {
            playbackSession.getMediaController().getTransportControls().stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the window from the display width: 80% of it wide and 120% of it tall. For
        // example, a 1080 px wide display gives 864 x 1296.
        Window window = requireDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;

        window.setLayout((int) (width * 0.8), (int) (width * 1.2));
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onStart() {
        super.onStart();
        speakButton.show();
        UiUtils.playEntranceAnimation(speakButton);
        // Connecting here starts the chain in PlaybackSession.onConnected that loads voices and
        // then speaks the initial text.
        playbackSession.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stopPlayback must run before disconnecting, because it does nothing once the session is
        // no longer connected.
        stopPlayback();
        playbackSession.disconnect();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Appends the text of the first clip item for plain-text or HTML clips. Other clip types,
        // and an empty clipboard, change nothing.
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.pulseView(pasteButton, 123);
                ClipboardManager clipboard = (ClipboardManager)
                        appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) return;

                //get item
                if (clipboard.hasPrimaryClip()) {
                    android.content.ClipDescription description = clipboard.getPrimaryClipDescription();
                    android.content.ClipData data = clipboard.getPrimaryClip();
                    if (data == null || description == null) return;
                    if (description.hasMimeType(android.content.ClipDescription.MIMETYPE_TEXT_PLAIN)
                            || description.hasMimeType(android.content.ClipDescription.MIMETYPE_TEXT_HTML)) {
                        CharSequence toAdd = data.getItemAt(0).getText();
                        inputText.append(toAdd);
                    }
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.pulseView(clearButton, 123);
                inputText.getText().clear();
            }
        });

        // Reads the editor's current text on each press, so unchanged text replays the cached
        // audio through speakText.
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.pulseView(speakButton, 123);
                String text = inputText.getText().toString();
                speakText(text);
            }
        });

        speakButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
        // A new session with a new PlaybackCallback is created on each attach; it only connects
        // later, in onStart.
        playbackSession = new PlaybackSession(appContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window features are set before the content is inflated, as requestFeature requires. The
        // transparent background lets the layout's own shape show.
        Window window = requireDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View v = inflater.inflate(R.layout.dialogfragment_text_to_speech, container);
        inputText = (EditText) v.findViewById(R.id.text);
        pasteButton = (ImageButton) v.findViewById(R.id.paste_btn);
        // The paste and clear icons follow night mode, so they stay visible on either background.
        if (UiUtils.isNightMode()) pasteButton.setImageResource(R.drawable.ic_paste_holo_dark);
        else pasteButton.setImageResource(R.drawable.ic_paste_holo_light);
        clearButton = (ImageButton) v.findViewById(R.id.clear_all);
        if (UiUtils.isNightMode()) clearButton.setImageResource(R.drawable.ic_clear_all_holo_dark);
        else clearButton.setImageResource(R.drawable.ic_clear_all_holo_light);
        progressBar = (ProgressBar) v.findViewById(R.id.prepare_progressbar);
        playingIndicatorButton = (ImageButton) v.findViewById(R.id.speech_playing_index_btn);
        // The indicator always uses the dark icon; PlaybackCallback controls its visibility.
        playingIndicatorButton.setImageResource(R.drawable.ic_playing_holo_dark);
        speakButton = (FloatingActionButton) v.findViewById(R.id.to_speech_fbtn);
        speakButtonContainer = (RelativeLayout) v.findViewById(R.id.fab_container);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cache so a later dialog instance requests fresh audio. It releases the player
        // only if that player still holds text-to-speech audio.
        lastSpokenText = "";
        audioFilePath = "";
        if (PlaybackManager.getPlaylistType() == 6) {
            PlaybackManager.clearPlaylist();
        }

    }

    /**
     * State changes are acted on only while type 6 playback is current, so other audio does not
     * move this dialog's indicator.
     */
    private class PlaybackCallback extends MediaControllerCompat.Callback {
        @Override
        public void onSessionDestroyed() {
            // Forwards null, which the state handler returns on immediately.
            onPlaybackStateChanged(null);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) return;

            if (PlaybackManager.getPlaylistType() != 6) return;
            // Playing hides the spinner, shows the indicator and starts the pulse. Paused hides
            // the indicator and cancels the pulse. Any other state leaves the views as they are.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                progressBar.setVisibility(View.GONE);
                playingIndicatorButton.setVisibility(View.VISIBLE);
                startPulseAnimation(playingIndicatorButton);
                if (!NetworkUtils.isLoggedIn(appContext)) {
                    if (autoPlayPending) {
                        CoinUtils.spendCoinForSpeed();
                        autoPlayPending = false;
                    }
                }
            } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                playingIndicatorButton.setVisibility(View.GONE);
                if (pulseAnimatorSet != null) {
                    pulseAnimatorSet.cancel();
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata shows the progress bar; the next playing state hides it again.
            if (metadata == null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the controller to AudioPlayerService with this dialog's callback and defers all setup
     * until the connection exists.
     */
    private class PlaybackSession extends AudioPlayerController {
        private PlaybackSession(Context context) {
            super(context, AudioPlayerService.class, new PlaybackCallback());
        }

        @Override
        protected void onConnected(MediaControllerCompat controller) {
            // Voices load asynchronously, so showing the progress bar, filling the voice map and
            // speaking the initial text all wait for this callback. They run in that order because
            // speakText needs languageVoices filled.
            LanguageEngine.loadVoices(appContext, new LanguageEngine.LoadCallback() {
                @Override
                public void next() {
                    // On a reconnect nothing is spoken, so the progress bar stays hidden.
                    if (!argumentTextLoaded) progressBar.setVisibility(View.VISIBLE);
                    loadVoices();
                    loadTextFromArguments();
                }
            });
        }
    }


}
