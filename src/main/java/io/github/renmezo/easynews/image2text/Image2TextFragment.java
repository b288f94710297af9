/*
 * Lets the user pick and crop an image, uploads it for text recognition, then shows the recognized
 * text with language detection, translation and spoken playback. The view steps through three
 * screens: screen1 picks an image, asking for storage permission first; screen2 previews the crop
 * and its done button starts the upload; screen3 shows the results. The upload runs in an RxJava
 * chain on an IO thread and reports on the main thread, where onNext wires the translate and
 * speech buttons. Speech audio is saved to a file and played through mediaController, whose
 * MediaCallback sets isSpeechPlaying, and engineReady gates translation and speech until
 * LanguageEngine has finished loading.
 */
package io.github.renmezo.easynews.image2text;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import id.zelory.compressor.Compressor;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.token.TokenManager;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.LanguageDetectCallback;
import io.github.renmezo.easynews.api.message.ProgressRequestBody;
import io.github.renmezo.easynews.api.message.SpeechCallback;
import io.github.renmezo.easynews.api.message.TranslateCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.preferences.LanguagePrefs;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.services.AudioPlayerService;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.utils.google_language.GoogleLanguageUtils;
import io.github.renmezo.easynews.utils.google_language.LanguageEngine;
import io.github.renmezo.easynews.utils.google_language.Text2SpeechUtils;
import io.github.renmezo.easynews.utils.google_language.Voice;
import io.github.renmezo.easynews.adapter.DialogItemListeners;
import io.github.renmezo.easynews.dialog.StringListDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Image2TextFragment extends Fragment {

    /**
     * Request code that onRequestPermissionsResult matches to tell this fragment's storage
     * permission request apart from any other result it receives.
     */
    private static final int REQUEST_PERMISSIONS = 3334;

    /**
     * Parallel lists: the name at index i in languageNames belongs to the code at index i in
     * languageCodes. loadLanguages replaces both together, and the dialog selection reads both at
     * the same position.
     */
    private ArrayList<String> languageNames = new ArrayList<>();
    private ArrayList<String> languageCodes = new ArrayList<>();
    /**
     * Only one of the three screens is meant to be visible at a time; onActivityResult, onNext and
     * resetScreens switch between them.
     */
    private LinearLayout screen1;
    private RelativeLayout screen2;
    private RelativeLayout screen3;
    private ImageView picture;
    private FloatingActionButton done;
    private CircleProgressBar customProgress;
    private EditText image2text_result;
    private CardView translateResultContainer;
    private TextView translateResult;
    private ImageButton playSpeechIndexBtn;
    private Uri imageUri;
    private Context context;
    private Button translationTo;
    private Button detectedLangType;
    private FloatingActionButton translateFbtn;
    private FloatingActionButton speechFbtn;
    /**
     * Starts from the code saved in LanguagePrefs and is updated, together with the saved
     * preference, whenever the user picks a new target in the dialog.
     */
    private String targetLanguageCode;
    private String targetLanguageName;
    /**
     * Stays null until a detection callback returns, and keeps its previous value when detection
     * is cancelled; translation and speech both pass it on as it is.
     */
    private String detectedLanguageCode;
    private Map<String, ArrayList<Voice>> voiceMap;
    private AudioPlayerController mediaController;
    /**
     * Set true by MediaCallback once playback of this fragment's playlist reaches the playing
     * state, and reset to false at the start of every synthesizeSpeech call.
     */
    private boolean isSpeechPlaying;
    /**
     * The text that the last synthesis was requested for; the speech button compares it with the
     * current edit text to decide between replaying and synthesizing again.
     */
    private String synthesizedText;
    private String audioFilePath;
    private ImageView shortcutImage;
    private LinearLayout resultsContainer;
    /**
     * Becomes true only inside the LanguageEngine load callback, after loadLanguages has run.
     */
    private boolean engineReady;
    private FrameLayout fl_adplaceholder;

    public static Image2TextFragment newInstance() {
        return new Image2TextFragment();
    }

    /**
     * Called only from the LanguageEngine load callback. If the language lists cannot be fetched,
     * translationTo gets no click listener and both lists stay empty, but the voice map is still
     * loaded.
     */
    private void loadLanguages() {
        ArrayList<String>[] lists = GoogleLanguageUtils.fetchLanguageLists(context);
        if (lists != null) {
            languageNames = lists[0];
            languageCodes = lists[1];

            targetLanguageCode = LanguagePrefs.getTranslateToLanguageCode(context);
            // The button label is the name at the same position as the saved code, so the name and
            // the code stay paired.
            int targetIndex = GoogleLanguageUtils.findIndex(targetLanguageCode, languageCodes);
            targetLanguageName = languageNames.get(targetIndex);
            translationTo.setText(targetLanguageName);
            translationTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog shows languageNames, and the selected position is mapped back to
                    // languageCodes below.
                    StringListDialog stringListDialog = StringListDialog.newInstance(languageNames, false);
                    stringListDialog.setItemListener(new DialogItemListeners.ItemSelectListener() {
                        @Override
                        public void onItemSelected(final int position) {
                            // update selected target language
                            targetLanguageName = languageNames.get(position);
                            targetLanguageCode = languageCodes.get(position);
                            translationTo.setText(targetLanguageName);
                            // Saving the choice means the next loadLanguages call starts from this
                            // language instead of the previous one.
                            LanguagePrefs.setTranslateToLanguageCode(context, targetLanguageCode);
                        }
                    });
                    stringListDialog.show(getActivity().getSupportFragmentManager(), stringListDialog.getTag());
                }
            });
        } else {
            UiUtils.showToast(UiUtils.getString2(R.string.list_support_languages_failed), Toast.LENGTH_SHORT);
        }
        // The voice map is keyed by language code, because synthesizeSpeech looks voices up by
        // detectedLanguageCode.
        voiceMap = Text2SpeechUtils.getVoiceMap(context, "KEY_LANGUAGE_CODE");
        if (voiceMap == null) {
            UiUtils.showToast(getString(R.string.list_voices_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image2text, container, false);
        // The back button belongs to MainActivity, so this cast assumes that activity is the host.
        // Here back returns to screen1 instead of leaving the fragment, and onDestroyView hides
        // the button and removes this listener again.
        if (this.getActivity() != null) {
            ImageButton backBtn = ((MainActivity) this.getActivity()).getBackButton();
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetScreens();
                }
            });
        }

        screen1 = v.findViewById(R.id.screen_1);
        screen1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, the picker is opened later from
                // onRequestPermissionsResult, and only if the user grants it.
                if (hasStoragePermission()) {
                    openImagePicker();
                } else {
                    requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, REQUEST_PERMISSIONS);
                }
            }
        });
        // These views are only looked up here. Their listeners are attached in onActivityResult
        // and onNext, once there is an image or a result to act on.
        screen2 = v.findViewById(R.id.screen_2);
        picture = v.findViewById(R.id.picture);
        done = v.findViewById(R.id.done);
        customProgress = v.findViewById(R.id.custom_progress);
        screen3 = v.findViewById(R.id.screen_3);
        resultsContainer = v.findViewById(R.id.results_container);

        image2text_result = v.findViewById(R.id.image2text_result);
        translateResultContainer = v.findViewById(R.id.translate_result_container);
        translateResult = v.findViewById(R.id.translate_result);
        playSpeechIndexBtn = v.findViewById(R.id.speech_play_index_btn);

        shortcutImage = v.findViewById(R.id.img_shortcut);

        translationTo = v.findViewById(R.id.translation_to);
        detectedLangType = v.findViewById(R.id.detected_lang_type);
        translateFbtn = v.findViewById(R.id.translate_fbtn);
        speechFbtn = v.findViewById(R.id.speech_fbtn);

        fl_adplaceholder = v.findViewById(R.id.fl_adplaceholder);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initialization is asynchronous. Until the callback runs, the translate and speech
        // buttons only show the "preparing language engine" toast.
        LanguageEngine.initialize(context, new LanguageEngine.LoadCallback() {
            @Override
            public void next() {
                loadLanguages();
                engineReady = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is loaded again on every resume into the placeholder frame.
        AdLoader.showBannerAd(context, fl_adplaceholder);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting on start and disconnecting on stop keep the controller usable only while the
        // fragment is visible. Every playback call below first checks isConnected.
        mediaController.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Speech is stopped before disconnecting, because stopSpeech needs a connected controller
        // to send the stop command.
        stopSpeech();
        mediaController.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared playlist only if it still has type 6, the type playAudio registers, so
        // a playlist set up elsewhere is left alone.
        if (PlaybackManager.getPlaylistType() == 6) {
            PlaybackManager.clearPlaylist();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.getActivity() != null) {
            ImageButton backBtn = ((MainActivity) this.getActivity()).getBackButton();
            backBtn.setVisibility(View.GONE);
            backBtn.setOnClickListener(null);
        }
    }


    private void openImagePicker() {
        CropImage.ActivityBuilder activityBuilder = CropImage.activity(null);
        activityBuilder.setGuidelines(CropImageView.Guidelines.ON);
        activityBuilder.setCropMenuCropButtonIcon(R.drawable.ic_done);
        // The crop activity is started from the host activity rather than the fragment, so its
        // result is delivered to the activity's onActivityResult first.
        activityBuilder.start((MainActivity) getActivity());
    }

    private boolean hasStoragePermission() {
        // Below Android M, permissions are granted at install time, so the runtime check is
        // skipped there.
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // grantResults can be empty when the request is interrupted. A denial, like an empty
            // result, simply does nothing.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // A successful crop switches from screen1 to screen2 and previews the cropped
                // file.
                imageUri = result.getUri();
                screen1.setVisibility(View.GONE);
                screen2.setVisibility(View.VISIBLE);
                Picasso.get().load(imageUri).into(picture);
                // done button click
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the coin check fails, a coin dialog is shown and nothing is
                        // uploaded.
                        if (CoinUtils.canUseQuiz(context)) {
                            // Done is hidden and the progress ring shown while work runs; each
                            // failure path below shows done again and hides the ring.
                            done.hide();
                            customProgress.setVisibility(View.VISIBLE);
                            try {
                                // Reading the bitmap can throw IOException; the catch below
                                // restores the done button and hides the progress.
                                final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                                // Both branches end in recognizeText with the same bitmap; only
                                // the fetchToken error path stops early and restores the button.
                                if (TokenManager.isTokenValid(context)) {
                                    TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                                        @Override
                                        public void onError() {
                                            Toast.makeText(context, getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                                            done.show();
                                            customProgress.setVisibility(View.INVISIBLE);
                                        }

                                        @Override
                                        public void suc() {
                                            recognizeText(bitmap);
                                        }
                                    });
                                } else {
                                    recognizeText(bitmap);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                done.show();
                                customProgress.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            String costText = getString(R.string.image_to_text_cost);
                            String message = getString(R.string.eler_coin_not_enough, costText);
                            UiUtils.showCoinDialog(context, message);
                        }
                    }
                });
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                UiUtils.showToast("Cropping failed", Toast.LENGTH_SHORT);
            }
        }
    }

    private void detectLanguage() {
        // Reads the current edit text, so running detection again after the user edits the text
        // detects the edited version.
        String text = image2text_result.getText().toString();
        GoogleLanguageUtils.detectLanguage(context, text, new LanguageDetectCallback() {
            @Override
            public void onResult(String languageName, String languageCode) {
                // The detected name becomes the button label, and the code is kept for later
                // translation and speech calls.
                detectedLangType.setText(languageName);
                detectedLanguageCode = languageCode;
            }

            @Override
            public void onCancel() {
                UiUtils.showToast(UiUtils.getString2(R.string.cannot_detect_language_code), Toast.LENGTH_SHORT);
            }
        });
    }

    @SuppressLint("CheckResult")
    private void recognizeText(final Bitmap bitmap) {
        // The URL is wrapped in Observable.just so that the upload inside map runs on the IO
        // scheduler chosen below, not on the main thread.
        final String SEND_IMAGE_API_URL = ApiConfig.apiBaseUrl + "/vision/doc";

        Observable.just(SEND_IMAGE_API_URL).map(new Function<String, String>() {
            @Override
            public String apply(String url) throws Exception {
                // initialize som variables
                String reString;
                final long length;

                // A fixed file name in the app's files directory; deleting it first makes each
                // upload start from a fresh file.
                File f = new File(context.getFilesDir() + File.separator + "img.png");
                if (f.exists()) {
                    f.delete();
                }
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Compressor writes a second, smaller file. Its byte length is captured for the
                // progress ratio, since the compressed file is the one that gets uploaded.
                File compressed = new Compressor(context).compressToFile(f);
                length = compressed.length();
                MediaType mediaType = MediaType.parse("image/png");
                String fileName = "img." + mediaType.subtype();
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("img", fileName, new ProgressRequestBody(compressed, mediaType.toString(), new ProgressRequestBody.ProgressListener() {
                            @Override
                            public void onProgress(long num) {
                                // Progress is the bytes sent over the compressed file size. For
                                // example, 50,000 of 200,000 bytes gives 0.25, shown as 25.
                                float p = num / (float) length;
                                int progress = (int) (p * 100);
                                // Called on the upload's IO thread, so the view is updated on the main thread.
                                customProgress.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        customProgress.setProgress(progress);
                                    }
                                });
                            }
                        }))
                        .build();
                // The request is authorized with a bearer token taken from AuthManager.getIpa.
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + AuthManager.getIpa(context))
                        .post(requestBody)
                        .build();
                OkHttpClient client = new OkHttpClient();
                try {
                    // The compressed file is deleted as soon as a response arrives, whatever its
                    // status.
                    Response r = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    //delete file after uploaded
                    compressed.delete();
                    // The body is read as text whatever the HTTP status, so error responses also
                    // reach onNext and are told apart by their JSON keys.
                    reString = r.body().string();
                } catch (IOException e) {
                    // RxJava 2 does not allow a null value from map and turns it into an error, so
                    // a failed call ends in onError instead of onNext.
                    reString = null;
                    e.printStackTrace();
                }
                return reString;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
            @Override
            public void onError(Throwable e) {
                UiUtils.showToast(UiUtils.getString2(R.string.network_unavailable), Toast.LENGTH_SHORT);
                done.show();
                customProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(String s) {
                try {
                    JSONObject res = new JSONObject(s);
                    // A body with a "type" key carries a numeric code that
                    // ErrorMessages.visionMessage turns into the message; only the type "error"
                    // restores the done button.
                    if (res.has("type")) {
                        String type = res.getString("type");
                        int code = res.getInt("code");
                        String message = ErrorMessages.visionMessage(code);
                        if (type.equals("error")) {
                            UiUtils.showToast(message, Toast.LENGTH_SHORT);
                            done.show();
                            customProgress.setVisibility(View.INVISIBLE);
                        }
                    } else if (res.has("text")) {
                        // The coin is spent only after a successful recognition, and only for
                        // users who are not logged in.
                        if (!NetworkUtils.isLoggedIn(context)) {
                            CoinUtils.spendCoinForDownload();
                        }
                        String responseText = res.getString("text");
                        screen2.setVisibility(View.GONE);
                        screen3.setVisibility(View.VISIBLE);

                        if (imageUri != null) {
                            Picasso.get().load(imageUri).into(shortcutImage);
                        }
                        // Tapping the thumbnail opens the cropped image in a zoomable view.
                        shortcutImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UiUtils.showZoomableImageUrl(imageUri.toString(), context);
                            }
                        });

                        image2text_result.setText(responseText);
                        // Moves the cursor to the end of the recognized text so that editing
                        // continues from there.
                        image2text_result.setSelection(image2text_result.getText().length());

                        // Detection starts right away; tapping the language label runs it again,
                        // for example after the text has been edited.
                        detectLanguage();
                        detectedLangType.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                detectLanguage();
                            }
                        });

                        translateFbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resultsContainer.setWeightSum(2f);
                                translateResultContainer.setVisibility(View.VISIBLE);
                                String textToTranslate = image2text_result.getText().toString();
                                if (engineReady) {
                                    // Translates from the last detected code to the current target
                                    // code. The result is HTML, so it is rendered with
                                    // Html.fromHtml: the compact mode on Android N and later, and
                                    // the single-argument form before that.
                                    GoogleLanguageUtils.translate(context, detectedLanguageCode, targetLanguageCode, textToTranslate, new TranslateCallback() {
                                        @Override
                                        public void onResult(String text) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                translateResult.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                                            } else {
                                                translateResult.setText(Html.fromHtml(text));
                                            }

                                        }

                                        @Override
                                        public void onError(String message) {
                                            UiUtils.showToast(message, Toast.LENGTH_SHORT);
                                        }
                                    });
                                } else {
                                    UiUtils.showToast(getString(R.string.preparing_language_engine), Toast.LENGTH_SHORT);
                                }
                            }
                        });

                        speechFbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (engineReady) {
                                    // Replays the existing audio file only if speech has already
                                    // played and the text is unchanged. Editing even one character
                                    // makes it differ from synthesizedText, which triggers a new
                                    // synthesis.
                                    if (isSpeechPlaying && image2text_result.getText().toString().equals(synthesizedText)) {
                                        playAudio();
                                    } else {
                                        synthesizeSpeech();
                                    }
                                } else {
                                    UiUtils.showToast(getString(R.string.preparing_language_engine), Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UiUtils.showToast(getString(R.string.service_error_T_api), Toast.LENGTH_SHORT);
                    done.show();
                    customProgress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void stopSpeech() {
        // Stops only when the current playlist is this fragment's type 6, so audio started
        // elsewhere keeps playing.
        if (mediaController.isConnected() && PlaybackManager.getPlaylistType() == 6) {
            mediaController.getMediaController().getTransportControls().stop();
        }
    }

    private void playAudio() {
        if (mediaController.isConnected()) {
            ArrayList<AudioItem> playList = new ArrayList<>();
            AudioItem playItem = new AudioItem(audioFilePath, "TEXT_2_SPEECH", "", "", audioFilePath);
            playList.add(playItem);
            // When a type 6 playlist is already loaded, the session metadata is cleared before it
            // is replaced.
            if (PlaybackManager.getPlaylistType() == 6) {
                mediaController.getMediaController().sendCommand("COMMAND_CLEAR_SESSION_METADATA", null, null);
            }
            // A one-item playlist built from audioFilePath replaces the current one; "0" is the
            // media id passed to start it.
            PlaybackManager.setPlaylist(context, playList, 6);
            mediaController.getMediaController().getTransportControls().playFromMediaId("0", null);
        }
    }

    private void synthesizeSpeech() {
        // Resetting first means the speech button keeps synthesizing until the service reports
        // playing again.
        isSpeechPlaying = false;
        if (voiceMap != null && voiceMap.containsKey(detectedLanguageCode)) {
            ArrayList<Voice> voices = voiceMap.get(detectedLanguageCode);
            // The first voice listed for the detected language is used; when there is no voice map
            // or no entry for that code, a "not supported" toast is shown instead.
            String voiceName = voices.get(0).getName();
            String text = image2text_result.getText().toString();
            synthesizedText = text;
            Text2SpeechUtils.synthesize(context, text, voiceName, new SpeechCallback() {
                @Override
                public void onResult(String audioContent) {
                    // The service returns the audio as Base64. The file is deleted first because
                    // the stream below opens in append mode, which would otherwise add the new
                    // audio after the old bytes.
                    byte[] decodeString = Base64.decode(audioContent, Base64.DEFAULT);
                    File dir = requireContext().getFilesDir();
                    File audioFile = new File(dir + "/" + "image2text-audio.mp3");
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }
                    try {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(audioFile, true)) {
                            fileOutputStream.write(decodeString);
                        }
                        audioFilePath = audioFile.getAbsolutePath();
                        if (mediaController.isConnected()) {
                            // Any current playback is paused before playAudio swaps in the new
                            // playlist.
                            mediaController.getMediaController().getTransportControls().pause();
                        }
                        playAudio();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message) {
                    UiUtils.showToast(message, Toast.LENGTH_SHORT);
                }
            });
        } else {
            UiUtils.showToast(getString(R.string.language_not_support_speech), Toast.LENGTH_SHORT);
        }
    }

    private void resetScreens() {
        // Back returns to screen1 and hides the later screens; the listeners already set stay
        // attached until a new crop or result replaces them.
        screen1.setVisibility(View.VISIBLE);
        screen2.setVisibility(View.GONE);
        screen3.setVisibility(View.GONE);
        translateResultContainer.setVisibility(View.GONE);
        // reset done button animation
        done.show();
        customProgress.setVisibility(View.INVISIBLE);
        playSpeechIndexBtn.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attached context is kept for every later call. The controller is created here,
        // before onStart, which connects it.
        this.context = context;
        mediaController = new AudioPlayerController(this.context, AudioPlayerService.class, new MediaCallback());
    }

    /**
     * Only reacts while the current playlist is of type 6, the type this fragment sets in
     * playAudio.
     */
    private class MediaCallback extends MediaControllerCompat.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // enable play button
            if (state != null && PlaybackManager.getPlaylistType() == 6) {
                // Playing shows the index button and marks speech as played. Paused only hides the
                // button, so isSpeechPlaying stays true and a repeat tap replays the file.
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    playSpeechIndexBtn.setVisibility(View.VISIBLE);
                    isSpeechPlaying = true;
                } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                    playSpeechIndexBtn.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {

        }

        @Override
        public void onSessionDestroyed() {
            // A null state fails the check above, so a destroyed session changes nothing in the
            // view.
            onPlaybackStateChanged(null);
        }
    }
}
