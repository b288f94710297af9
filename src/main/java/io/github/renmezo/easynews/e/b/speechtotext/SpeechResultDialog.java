/*
 * Shows a bottom sheet with the recognized speech, its source and target language chips, and a
 * translation that is requested as soon as the view exists. Arguments stored by newInstance are
 * read back in onAttach, so every later lifecycle step can rely on those fields. After a
 * successful translation, the read button synthesizes the translated text to an MP3 in app storage
 * and caches its path. It then hands a one-item playlist of type 6 to the audio service through
 * the AudioPlayerController, which is connected in onStart, disconnected in onStop and has its
 * playlist cleared on destroy.
 */
package io.github.renmezo.easynews.e.b.speechtotext;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.chip.Chip;

import io.github.renmezo.easynews.R.drawable;
import io.github.renmezo.easynews.R.id;
import io.github.renmezo.easynews.R.layout;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.TranslateCallback;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;
import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SpeechResultDialog extends BottomSheetDialogFragment {
    public static final String TAG = SpeechResultDialog.class.getName();
    // playlist type of the text-to-speech audio
    private static final int TEXT_2_SPEECH_TYPE = 6;

    private FrameLayout adPlaceholder;
    private String fromLanguage;
    private String toLanguage;
    private String text;
    private String voiceCode;
    private String translateToCode;

    private AppCompatImageButton closeButton;
    private AppCompatImageButton readButton;
    private TextView translateResultView;
    private SpinKitView progressView;

    private AudioPlayerController mediaHelper;
    private Context context;
    /**
     * Path of the synthesized MP3. It is null until the first synthesis is written, after which
     * readAloud replays this file instead of synthesizing again.
     */
    private String audioPath;

    /**
     * The argument keys stored here must match the ones read in onAttach. The text and voiceCode
     * values must not be null, since isEmpty is later called on both.
     */
    public static SpeechResultDialog newInstance(String fromLang, String toLang, String speechResult, String voiceCode, String translateToCode) {
        SpeechResultDialog dialog = new SpeechResultDialog();
        Bundle args = new Bundle();
        args.putString("from", fromLang);
        args.putString("to", toLang);
        args.putString("text", speechResult);
        args.putString("voice_code", voiceCode);
        args.putString("translate_to_code", translateToCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        AdLoader.showBannerAd(context, adPlaceholder);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the media session link to the visible
        // period; playAudio does nothing while the controller is not connected.
        mediaHelper.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop runs before disconnect because stopPlayback can only send the stop command through
        // a connected controller.
        stopPlayback();
        mediaHelper.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //release the text-to-speech playback in the service
        if (PlaybackManager.getPlaylistType() == TEXT_2_SPEECH_TYPE) PlaybackManager.clearPlaylist();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //charge the recognition
        if (!NetworkUtils.isLoggedIn(context)) {
            // A coin is spent only when NetworkUtils.isLoggedIn returns false, once for each
            // created view.
            CoinUtils.spendCoinForSpeed();
        }
        //if the text has value, translate it
        if (!text.isEmpty()) {
            // An empty recognition result skips translation entirely, so the translation view
            // stays blank and the read button never gets a click listener.
            GoogleLanguageUtils.translate(context,
                "",
                translateToCode,
                text, new TranslateCallback() {
                @Override
                public void onResult(String result) {
                    // The Html.fromHtml overload with a mode flag exists only from API 24 (N);
                    // older devices use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        translateResultView.setText(Html.fromHtml(result, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        translateResultView.setText(Html.fromHtml(result));
                    }

                    //fit translate text size
                    fitTextSize(translateResultView, result);

                    // The listener is attached only after a successful translation, so taps before
                    // then do nothing, and the captured result string is what gets synthesized.
                    // The text size above is fitted to the raw result length, which includes any
                    // HTML tags.
                    readButton.setOnClickListener(v -> {
                        UiUtils.pulseView(readButton, 200);
                        readAloud(result);
                    });
                }

                @Override
                public void onError(String message) {
                    // On failure only a snackbar appears, and the read button keeps no listener.
                    UiUtils.showSnackbar(message);
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog =  (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        // The listener runs on each show. Setting the peek height to the full display height and
        // forcing STATE_EXPANDED opens the sheet at full height rather than partly collapsed.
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
        // getArguments() is non-null only when the dialog was built through newInstance. Because
        // onAttach runs before onCreateView, the chips, result text and read button visibility all
        // see these values.
        this.fromLanguage = getArguments().getString("from");
        this.toLanguage = getArguments().getString("to");
        this.text = getArguments().getString("text");
        this.voiceCode = getArguments().getString("voice_code");
        this.translateToCode = getArguments().getString("translate_to_code");
        // The controller is created here so that onStart can call connect on it.
        mediaHelper = new AudioPlayerController(this.context, AudioPlayerService.class, new MediaCallback());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With cancel disabled, back presses and outside taps do not dismiss the sheet; the close
        // button is the way out.
        setCancelable(false);
        //set theme for this component
        Context contextThemeWrapper = new android.view.ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId());
        // clone the inflater using the ContextThemeWrapper
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View v = localInflater.inflate(layout.bottom_sheet_speech_2_text, container, false);

        Chip fromChip = v.findViewById(id.speech2text_from);
        fromChip.setText(fromLanguage);

        closeButton = v.findViewById(id.close_btn);
        closeButton.setOnClickListener(view -> dismiss());

        Chip toChip = v.findViewById(id.speech2text_to);
        toChip.setText(toLanguage);

        readButton = v.findViewById(id.read_btn);
        progressView = v.findViewById(id.read_processing);

        TextView resultTextView = v.findViewById(id.speech_result);
        resultTextView.setText(text);
        // The size follows the character count of the recognized text; see fitTextSize.
        fitTextSize(resultTextView, text);

        translateResultView = v.findViewById(id.translate_result);

        //load the icons
        AppCompatImageButton closeImageButton = v.findViewById(id.close_btn);
        AppCompatImageButton readBtnImageButton = v.findViewById(id.read_btn);
        // With no voice code no synthesis is possible, so the read button is removed from the
        // layout.
        if (voiceCode.isEmpty()) {
            readBtnImageButton.setVisibility(View.GONE);
        }
        if (UiUtils.isNightMode()) {
            //white icon
            closeImageButton.setImageResource(drawable.ic_close_holo_dark);
            readBtnImageButton.setImageResource(drawable.ic_playing_holo_dark);
        } else {
            //black icon
            closeImageButton.setImageResource(drawable.ic_close);
            readBtnImageButton.setImageResource(drawable.ic_playing_holo_light);
        }
        // This placeholder is filled by AdLoader in onResume, which runs after this view has been
        // created.
        adPlaceholder = v.findViewById(id.fl_adplaceholder);
        return v;
    }

    private void readAloud(String text) {
        // Without a voice code nothing happens, and the button is already hidden in that case.
        if (!voiceCode.isEmpty()) {
            //if the audio already downloaded so play offline with cache copy
            if (audioPath != null && !audioPath.isEmpty()) {
                // This replays the cached file without a new request. The cache belongs to this
                // dialog, which only ever reads its single translated result.
                playAudio();
            } else {
                //download the audio, store and play
                readButton.setVisibility(View.GONE);
                // The button is swapped for the spinner while the request runs, and each result
                // path below swaps them back.
                progressView.setVisibility(View.VISIBLE);
                Text2SpeechUtils.synthesize(context, text, voiceCode, new SpeechCallback() {
                        @Override
                        public void onResult(String base64Audio) {
                            // The synthesis service returns the audio as Base64, and the decoded
                            // bytes are written as the MP3 content.
                            byte[] bytes = Base64.decode(base64Audio, Base64.DEFAULT);
                            File audio = new File(context.getFilesDir() + "/speech-to-text-translation-audio.mp3");

                            // Deleting the file first means the append-mode stream below writes
                            // into an empty file, so it holds only this synthesis. Because the
                            // name is fixed, each synthesis overwrites the previous file.
                            if (audio.exists()) audio.delete();
                            try {
                                try (FileOutputStream fos = new FileOutputStream(audio, true)) {
                                    fos.write(bytes);
                                }
                                //set the cache path
                                audioPath = audio.getAbsolutePath();

                                // audioPath is set only after a complete write, so a failed write
                                // leaves it null and the next tap tries synthesis again.
                                readButton.setVisibility(View.VISIBLE);
                                progressView.setVisibility(View.GONE);
                                playAudio();
                            } catch (IOException e) {
                                // On a write error the spinner is removed and the button restored,
                                // with no cached path.
                                e.printStackTrace();
                                readButton.setVisibility(View.VISIBLE);
                                progressView.setVisibility(View.GONE);
                            }
                        }

                    @Override
                    public void onError(String message) {
                        UiUtils.showSnackbar(message);
                        readButton.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void playAudio() {
        // When the controller is not connected the call is ignored, so a tap before the connection
        // completes plays nothing.
        if (mediaHelper.isConnected()) {
            ArrayList<AudioItem> audioList = new ArrayList<>();
            audioList.add(new AudioItem(audioPath, "TEXT_2_SPEECH", "", "", audioPath));
            // If a text-to-speech playlist is already loaded, its session metadata is cleared
            // through a custom command before the playlist is replaced.
            if (PlaybackManager.getPlaylistType() == TEXT_2_SPEECH_TYPE) {
                mediaHelper.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
            }
            PlaybackManager.setPlaylist(context, audioList, TEXT_2_SPEECH_TYPE);
            // Starts playback of media id "0" from the one-item list just set.
            mediaHelper.getMediaController().getTransportControls().playFromMediaId("0", null);
        }
    }

    private void stopPlayback(){
        if (mediaHelper.isConnected()) {
            // Only a playlist of the text-to-speech type is stopped, which leaves other audio in
            // the service untouched.
            if (PlaybackManager.getPlaylistType() == TEXT_2_SPEECH_TYPE) {
                mediaHelper.getMediaController().getTransportControls().stop();
            }
        }
    }

    /**
     * Picks a smaller text size for longer texts.
     *
     * @param textView textview that want to change the size
     * @param text target text
     */
    private void fitTextSize(TextView textView, String text) {
        // For example, a 30-character text falls in the 21 to 40 band and gets 32sp, a
        // 20-character text still gets 40sp, and 81 or more characters get 24sp. Length counts the
        // characters of the string passed in.
        int maxSize = text.length();
        if (maxSize <= 20) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        } else if (maxSize <= 40) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        } else if (maxSize <= 80) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
    }

    /**
     * This callback is registered with the controller in onAttach. Its playback and metadata hooks
     * are empty, so the dialog does not react to player state, and a destroyed session only
     * forwards null to the empty state hook.
     */
    private class MediaCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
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
