/*
 * Downloads the user's avatar into app storage and uploads a new one to the /user/avatar endpoint.
 * Both paths do their network and file work in an RxJava map on Schedulers.io and report to
 * callbacks on the Android main thread. The two paths share one file, avatar.png in the app's
 * files directory, so a download and an upload running together overwrite each other's copy.
 * uploadAvatar applies the same session rule as the other user calls and hands the final token to
 * sendAvatar. sendAvatar compresses the image, sends it as a multipart PUT and reports percent
 * progress.
 */
package io.github.renmezo.easynews.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import id.zelory.compressor.Compressor;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.AvatarCallback;
import io.github.renmezo.easynews.api.message.ErrorMessages;
import io.github.renmezo.easynews.api.message.ProgressRequestBody;
import io.github.renmezo.easynews.api.message.StatusCallback;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AvatarManager {
    /**
     * Receives upload progress as a whole-number percentage computed in sendAvatar.
     */
    public interface AvatarProgressListener {
        void onProgress(int progress);
    }
    
    @SuppressLint("CheckResult")
    public static void fetchAvatar(final Context context, String avatarUrl, final AvatarCallback callback) {
        // avatarUrl is a path that UserHelper.buildUrl appends to ApiConfig.apiBaseUrl before the
        // download runs.
        Observable.just(UserHelper.buildUrl(avatarUrl)).map(new Function<String, File>() {
            @Override
            public File apply(String avatarUrl) {
                URL url = null;
                try {
                    url = new URL(avatarUrl);
                    HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode. bitmap.compress then
                    // throws, the inner catch returns null, and the observer gets onError.
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    File file = new File(context.getFilesDir() + File.separator + "avatar.png");
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Returning null from an RxJava 2 map makes the chain fail with a
                        // NullPointerException, so every failure in this method ends in onError
                        // rather than onNext.
                        return null;
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }
                    return file;
                } catch (IOException e) {
                    // Log exception
                    e.printStackTrace();
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<File>() {
            @Override
            public void onComplete() {}

            @Override
            public void onError(Throwable e) {
                // Any failure, including the null results above, reaches the caller only as
                // onCancel with no detail.
                callback.onCancel();
            }

            @Override
            public void onNext(File file) {
                // onNext fires once for the single URL, and the File is not handed on; the
                // callback only learns that avatar.png was written.
                callback.onComplete();
            }
        });
    }

    
    @SuppressLint("CheckResult")
    public static void uploadAvatar(final Context context, Bitmap bitmap, final String token, AvatarProgressListener listener, final StatusCallback callback) {
        // A session that is expiring soon is ensured first, and the stored session id then
        // replaces token; if that fails, callback.onError gets LoginChecker's message and nothing
        // is uploaded.
        if (LoginChecker.isSessionExpiringSoon(context)) {
            LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    String token = NetworkUtils.getSessionId(context);
                    sendAvatar(context, bitmap, token, listener, callback);
                }

                @Override
                public void err(String msg) {
                    callback.onError(msg);
                }
            });
        } else {
            sendAvatar(context, bitmap, token, listener, callback);
        }
    }

    @SuppressLint("CheckResult")
    private static void sendAvatar(final Context context, final Bitmap bitmap, final String token, final AvatarProgressListener listener, final StatusCallback callback) {
        String url = ApiConfig.apiBaseUrl + "/user/avatar";
        Observable.just(url).map(new Function<String, String>() {
            @Override
            public String apply(String url) throws IOException {
                // The bitmap is first written as PNG to avatar.png, replacing any downloaded
                // avatar. Write errors are only printed and the flow continues to Compressor.
                File file = new File(context.getFilesDir() + File.separator + "avatar.png");
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Compressor returns a separate file, and that file is what gets uploaded. Its
                // byte length is the denominator for progress.
                File compressedImageFile = new Compressor(context).compressToFile(file);
                final long length = compressedImageFile.length();

                MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
                // subtype() of image/png is png, so the form part named avatar carries the file
                // name avatar.png.
                String fileName = "avatar." + MEDIA_TYPE_PNG.subtype();
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("avatar", fileName,
                                new ProgressRequestBody(compressedImageFile, "image/png", new ProgressRequestBody.ProgressListener() {
                                    @Override
                                    public void onProgress(long num) {
                                        // Percent is num divided by the compressed file length,
                                        // times 100, truncated: length 200000 and num 50000 give
                                        // 25. With length 0 the float division gives Infinity or
                                        // NaN, which casts to Integer.MAX_VALUE or 0.
                                        float progress = (num / (float) length) * 100;
                                        listener.onProgress((int) progress);
                                    }
                                }))
                        .build();
                Request request = new Request.Builder()
                        .header("Authorization", "Bearer " + token)
                        .url(url)
                        .put(requestBody)
                        .build();

                OkHttpClient client = new OkHttpClient();
                Response response = null;
                try {
                    // OkHttp returns a response for any HTTP status, so error bodies are parsed
                    // too. The compressed file is deleted only after the call returns, and an
                    // IOException is rethrown so onError receives its message.
                    response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    compressedImageFile.delete();
                    return response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
            @Override
            public void onComplete() {}

            @Override
            public void onError(Throwable e) {
                // Nothing is delivered once the Activity is finishing, and the context must be an
                // Activity for this cast.
                if (!((Activity) context).isFinishing()) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onNext(String res) {
                try {
                    JSONObject obj = new JSONObject(res);
                    // The body must be JSON with type and code. code is mapped through
                    // ErrorMessages.accountMessage for both outcomes, but onComplete ignores the
                    // text. A body that is not JSON, or lacks type or code, produces no callback.
                    if (obj.has("type")) {
                        String type = obj.getString("type");
                        String msg = ErrorMessages.accountMessage(obj.getInt("code"));
                        if (type.equals("error")) {
                            if (!((Activity) context).isFinishing()) {
                                callback.onError(msg);
                            }
                        } else if (type.equals("ok")) {
                            if (!((Activity) context).isFinishing()) {
                                callback.onComplete();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Log exception
                    e.printStackTrace();
                }
            }
        });
    }
}
