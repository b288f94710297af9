/*
 * Sends the audio file cached as speech2text.mp3 to the server's speech2text endpoint and passes
 * the returned text to a SpeechCallback. transcribe checks the access token through TokenManager
 * and, if it has expired, fetches a new one before requesting; otherwise it requests at once.
 * requestTranscription posts the file as a multipart form with a bearer header, parses the reply
 * as JSON and routes it to suc or onError.
 */
package io.github.renmezo.easynews.speech;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import io.github.renmezo.easynews.ELer;
import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.AuthManager;
import io.github.renmezo.easynews.token.TokenManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechToText {

    public interface SpeechCallback {
        void suc(String text);

        void onError();
    }

    public static void transcribe(Context context, String languageCode, SpeechCallback callback) {
        if (TokenManager.isTokenValid(context)) {
            TokenManager.fetchToken(context, new TokenManager.TokenCallback() {
                @Override
                public void suc() {
                    requestTranscription(context, languageCode, callback);
                }

                @Override
                public void onError() {
                    // On token failure a toast is shown and the SpeechCallback gets onError.
                    Toast.makeText(context, context.getString(R.string.service_error_T_api), Toast.LENGTH_SHORT).show();
                    callback.onError();
                }
            });
        } else {
            requestTranscription(context, languageCode, callback);
        }
    }

    private static void requestTranscription(Context context, String languageCode, SpeechCallback callback) {
        // languageCode is appended as is, so it must already be URL-safe.
        String url = ApiConfig.apiBaseUrl + "/speech2text?language_code=" + languageCode;

        Observable.just(url).map(s -> {
            try {
                // The audio must already be written to this fixed path in the external cache
                // directory; it is read from here, not passed in.
                File file = new File(context.getExternalCacheDir().getAbsolutePath() + "/speech2text.mp3");

                // The uploaded part gets a fresh random UUID plus .mp3 as its file name instead of
                // the local name.
                MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", UUID.randomUUID().toString() + ".mp3", RequestBody.create(MediaType.parse("audio/*"), file)).build();

                OkHttpClient client = new OkHttpClient();
                // The access token is read when the request is built, so a token just fetched in
                // transcribe is the one sent.
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + AuthManager.getIpa(context))
                        .post(requestBody)
                        .build();

                Response response = null;
                try {
                    response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String responseData = response.body().string();
                JSONObject responseJson = new JSONObject(responseData);

                return responseJson;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception while building, sending or parsing ends up here as an empty
            // JSONObject.
            return new JSONObject();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<JSONObject>() {
            @Override
            public void onComplete() {
                // Completed
            }

            @Override
            public void onNext(JSONObject jsonObj) {

                // An empty object carries no usable reply: the request failed.
                if(jsonObj.length() == 0) {
                    callback.onError();
                    return;
                }

                String err_info = "";

                try {
                    if (jsonObj.has("text")) {
                        String text = jsonObj.getString("text");
                        // context is cast to Activity, so callers must pass an Activity; the
                        // callback is skipped once that Activity is finishing.
                        if (!((Activity) context).isFinishing()) callback.suc(text);
                    } else {
                        // A reply without a "text" field, including a server error object, is
                        // reported through onError.
                        if (!((Activity) context).isFinishing()) callback.onError();
                    }

                    // network debugging
                    if (ELer.DEBUG) {
                        // In debug mode an object whose "type" is "error" has its optional "info"
                        // joined with the URL into a message that is printed and shown as a toast.
                        if (jsonObj.has("type") && jsonObj.getString("type").equals("error")) {
                            if (jsonObj.has("info")) err_info = jsonObj.getString("info");

                            String err_msg = UiUtils.getString2(R.string.network_unavailable) + " " + url + " " + err_info;
                            System.out.println("Req Error: " + err_msg);
                            UiUtils.showToast(err_msg, Toast.LENGTH_SHORT);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Error
            }
        });
    }
}
