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

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.ads.AdLoader;
import io.github.renmezo.easynews.token.TokenManager;
import io.github.renmezo.easynews.core.common.ApiConfig;
import io.github.renmezo.easynews.core.common.CoinUtils;
import io.github.renmezo.easynews.core.common.ErrorMessages;
import io.github.renmezo.easynews.core.common.LanguageDetectCallback;
import io.github.renmezo.easynews.core.common.ProgressRequestBody;
import io.github.renmezo.easynews.core.common.SpeechCallback;
import io.github.renmezo.easynews.core.common.TranslateCallback;
import io.github.renmezo.easynews.core.common.UiUtils;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.player.AudioPlayerController;
import io.github.renmezo.easynews.core.player.PlaybackManager;
import io.github.renmezo.easynews.core.prefs.AuthManager;
import io.github.renmezo.easynews.core.prefs.LanguagePrefs;
import io.github.renmezo.easynews.core.prefs.NetworkUtils;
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

    private static final int REQUEST_PERMISSIONS = 3334;

    private ArrayList<String> languageNames = new ArrayList<>();
    private ArrayList<String> languageCodes = new ArrayList<>();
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
    private String targetLanguageCode;
    private String targetLanguageName;
    private String detectedLanguageCode;
    private Map<String, ArrayList<Voice>> voiceMap;
    private AudioPlayerController mediaController;
    private boolean isSpeechPlaying;
    private String audioFilePath;
    private ImageView shortcutImage;
    private LinearLayout resultsContainer;
    private boolean engineReady;
    private FrameLayout fl_adplaceholder;

    public static Image2TextFragment newInstance() {
        return new Image2TextFragment();
    }

    private void loadLanguages() {
        ArrayList<String>[] lists = GoogleLanguageUtils.getLanguageLists(context);
        if (lists != null) {
            languageNames = lists[0];
            languageCodes = lists[1];

            targetLanguageCode = LanguagePrefs.getTargetLanguage(context);
            int targetIndex = GoogleLanguageUtils.indexOfLanguage(targetLanguageCode, languageCodes);
            targetLanguageName = languageNames.get(targetIndex);
            translationTo.setText(targetLanguageName);
            translationTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringListDialog stringListDialog = StringListDialog.newInstance(languageNames, false);
                    stringListDialog.setItemListener(new DialogItemListeners.ItemSelectListener() {
                        @Override
                        public void onItemSelected(final int position) {
                            // update selected target language
                            targetLanguageName = languageNames.get(position);
                            targetLanguageCode = languageCodes.get(position);
                            translationTo.setText(targetLanguageName);
                            LanguagePrefs.setTargetLanguage(context, targetLanguageCode);
                        }
                    });
                    stringListDialog.Y1(t().s(), stringListDialog.W());
                }
            });
        } else {
            UiUtils.showToast(UiUtils.getString(R.string.list_support_languages_failed));
        }
        voiceMap = Text2SpeechUtils.getVoiceMap(context, "KEY_LANGUAGE_CODE");
        if (voiceMap == null) {
            UiUtils.showToast(getString(R.string.list_voices_failed));
        }
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_image2text, container, false);
        if (this.t() != null) {
            ImageButton backBtn = ((MainActivity) this.t()).getBackButton();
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
                if (hasStoragePermission()) {
                    openImagePicker();
                } else {
                    requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, REQUEST_PERMISSIONS);
                }
            }
        });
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
    public void Q0(View view, Bundle savedInstanceState) {
        super.Q0(view, savedInstanceState);
        LanguageEngine.initialize(context, new LanguageEngine.InitListener() {
            @Override
            public void next() {
                loadLanguages();
                engineReady = true;
            }
        });
    }

    @Override
    public void M0() {
        super.M0();
        AdLoader.loadAd(context, fl_adplaceholder);
    }

    @Override
    public void O0() {
        super.O0();
        mediaController.connect();
    }

    @Override
    public void P0() {
        super.P0();
        stopSpeech();
        mediaController.disconnect();
    }

    @Override
    public void w0() {
        super.w0();
        if (PlaybackManager.getPlaybackType() == 6) {
            PlaybackManager.stop();
        }
    }

    @Override
    public void y0() {
        super.y0();
        if (this.t() != null) {
            ImageButton backBtn = ((MainActivity) this.t()).getBackButton();
            backBtn.setVisibility(View.GONE);
            backBtn.setOnClickListener(null);
        }
    }


    private void openImagePicker() {
        CropImage.ActivityBuilder activityBuilder = CropImage.activity(null);
        activityBuilder.setGuidelines(CropImageView.Guidelines.ON);
        activityBuilder.c(R.drawable.ic_done);
        activityBuilder.start((MainActivity) t());
    }

    private boolean hasStoragePermission() {
        boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return hasPermission;
    }

    @Override
    public void L0(int requestCode, String[] permissions, int[] grantResults) {
        super.L0(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            }
        }
    }

    @Override
    public void m0(int requestCode, int resultCode, Intent data) {
        super.m0(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                imageUri = result.g();
                screen1.setVisibility(View.GONE);
                screen2.setVisibility(View.VISIBLE);
                Picasso.h().load(imageUri).into(picture);
                // done button click
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CoinUtils.hasEnoughCoins(context)) {
                            done.l();
                            customProgress.setVisibility(View.VISIBLE);
                            try {
                                final Bitmap bitmap = MediaStore.Images.Media.getBitmap(t().getContentResolver(), imageUri);
                                if (TokenManager.isTokenValid(context)) {
                                    TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                                        @Override
                                        public void onError() {
                                            Toast.makeText(context, getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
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
                            }
                        } else {
                            String costText = getString(R.string.image_to_text_cost);
                            String message = getString(R.string.eler_coin_not_enough, costText);
                            UiUtils.showDialog(context, message);
                        }
                    }
                });
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                UiUtils.showToast("Cropping failed");
            }
        }
    }

    private void detectLanguage() {
        String text = image2text_result.getText().toString();
        GoogleLanguageUtils.detectLanguage(context, text, new LanguageDetectCallback() {
            @Override
            public void onDetected(String languageName, String languageCode) {
                detectedLangType.setText(languageName);
                detectedLanguageCode = languageCode;
            }

            @Override
            public void onError() {
                UiUtils.showToast(UiUtils.getString(R.string.cannot_detect_language_code));
            }
        });
    }

    @SuppressLint("CheckResult")
    private void recognizeText(final Bitmap bitmap) {
        final String SEND_IMAGE_API_URL = ApiConfig.baseUrl + "/vision/doc";

        i.a.b.e(SEND_IMAGE_API_URL).f(new i.a.g.d_2<String, String>() {
            @Override
            public String a(String url) {
                // initialize som variables
                String reString;
                final long length;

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

                File compressed = new h.a.a.a(context).a(f);
                length = compressed.length();
                MediaType mediaType = MediaType.parse("image/png");
                String fileName = "img." + mediaType.subtype();
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("img", fileName, new ProgressRequestBody(compressed, mediaType.toString(), new ProgressRequestBody.ProgressListener() {
                            @Override
                            public void onProgress(long num) {
                                float p = num / (float) length;
                                int progress = (int) (p * 100);
                                customProgress.setProgress(progress);
                            }
                        }))
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + AuthManager.getAccessToken(context))
                        .post(requestBody)
                        .build();
                OkHttpClient client = new OkHttpClient();
                try {
                    Response r = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    //delete file after uploaded
                    compressed.delete();
                    reString = r.body().string();
                } catch (IOException e) {
                    reString = null;
                    e.printStackTrace();
                }
                return reString;
            }
        }).l(i.a.k.a.b()).g(i.a.f.b.a.a()).m(new i.a.i.a<String>() {
            @Override
            public void c(Throwable e) {

            }

            @Override
            public void a() {

            }

            @Override
            public void d(String s) {
                try {
                    JSONObject res = new JSONObject(s);
                    if (res.has("type")) {
                        String type = res.getString("type");
                        int code = res.getInt("code");
                        String message = ErrorMessages.getMessage(code);
                        if (type.equals("error")) {
                            UiUtils.showToast(message);
                        }
                    } else if (res.has("text")) {
                        if (!NetworkUtils.isConnected(context)) {
                            CoinUtils.showOfflineWarning();
                        }
                        String responseText = res.getString("text");
                        screen2.setVisibility(View.GONE);
                        screen3.setVisibility(View.VISIBLE);

                        if (imageUri != null) {
                            Picasso.h().load(imageUri).into(shortcutImage);
                        }
                        shortcutImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UiUtils.viewImage(imageUri.toString(), context);
                            }
                        });

                        image2text_result.setText(responseText);
                        image2text_result.setSelection(image2text_result.getText().length());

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
                                    GoogleLanguageUtils.translate(context, detectedLanguageCode, targetLanguageCode, textToTranslate, new TranslateCallback() {
                                        @Override
                                        public void onSuccess(String text) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                translateResult.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                                            } else {
                                                translateResult.setText(Html.fromHtml(text));
                                            }

                                        }

                                        @Override
                                        public void onError(String message) {
                                            UiUtils.showToast(message);
                                        }
                                    });
                                } else {
                                    UiUtils.showToast(getString(R.string.preparing_language_engine));
                                }
                            }
                        });

                        speechFbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (engineReady) {
                                    if (isSpeechPlaying) {
                                        playAudio();
                                    } else {
                                        synthesizeSpeech();
                                    }
                                } else {
                                    UiUtils.showToast(getString(R.string.preparing_language_engine));
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void stopSpeech() {
        if (mediaController.isReady() && PlaybackManager.getPlaybackType() == 6) {
            mediaController.getMediaController().d().g();
        }
    }

    private void playAudio() {
        if (mediaController.isReady()) {
            ArrayList<AudioItem> playList = new ArrayList<>();
            AudioItem playItem = new AudioItem(audioFilePath, "TEXT_2_SPEECH", "", "", audioFilePath);
            playList.add(playItem);
            if (PlaybackManager.getPlaybackType() == 6) {
                mediaController.getMediaController().g("COMMAND_CLEAR_SESSION_METADATA", null, null);
            }
            PlaybackManager.start(context, playList, 6);
            mediaController.getMediaController().d().c("0", null);
        }
    }

    private void synthesizeSpeech() {
        isSpeechPlaying = false;
        if (voiceMap != null && voiceMap.containsKey(detectedLanguageCode)) {
            ArrayList<Voice> voices = voiceMap.get(detectedLanguageCode);
            String voiceName = voices.get(0).getName();
            String text = image2text_result.getText().toString();
            Text2SpeechUtils.synthesize(context, text, voiceName, new SpeechCallback() {
                @Override
                public void onSuccess(String audioContent) {
                    byte[] decodeString = Base64.decode(audioContent, 0);
                    File dir = A().getFilesDir();
                    File audioFile = new File(dir + "/" + "image2text-audio.mp3");
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(audioFile, true);
                        fileOutputStream.write(decodeString);
                        fileOutputStream.close();
                        audioFilePath = audioFile.getAbsolutePath();
                        if (mediaController.isConnected()) {
                            mediaController.getMediaController().d().a();
                        }
                        playAudio();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message) {
                    UiUtils.showToast(message);
                }
            });
        } else {
            UiUtils.showToast(getString(R.string.language_not_support_speech));
        }
    }

    private void resetScreens() {
        screen1.setVisibility(View.VISIBLE);
        screen2.setVisibility(View.GONE);
        screen3.setVisibility(View.GONE);
        translateResultContainer.setVisibility(View.GONE);
        // reset done button animation
        done.t();
        customProgress.setVisibility(View.INVISIBLE);
        playSpeechIndexBtn.setVisibility(View.GONE);
    }

    @Override
    public void o0(Context context) {
        super.o0(context);
        this.context = context;
        mediaController = new AudioPlayerController(this.context, AudioPlayerService.class, new MediaCallback());
    }

    private class MediaCallback extends MediaControllerCompat.Callback {

        @Override
        public void e(PlaybackStateCompat state) {
            // enable play button
            if (state != null && PlaybackManager.getPlaybackType() == 6) {
                if (state.g() == PlaybackStateCompat.STATE_PLAYING) {
                    playSpeechIndexBtn.setVisibility(View.VISIBLE);
                    isSpeechPlaying = true;
                } else if (state.g() == PlaybackStateCompat.STATE_PAUSED) {
                    playSpeechIndexBtn.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void d(MediaMetadataCompat metadata) {

        }

        @Override
        public void i() {
            e(null);
        }
    }
}
