package io.github.renmezo.easynews.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import i.a.b;
import i.a.g.d_2;
import i.a.i.a;

import io.github.renmezo.easynews.core.account.auth.LoginChecker;
import io.github.renmezo.easynews.core.common.ApiConfig;
import io.github.renmezo.easynews.core.common.AvatarCallback;
import io.github.renmezo.easynews.core.common.ErrorMessages;
import io.github.renmezo.easynews.core.common.ProgressRequestBody;
import io.github.renmezo.easynews.core.common.StatusCallback;
import io.github.renmezo.easynews.core.common.UiUtils;
import io.github.renmezo.easynews.core.storage.NetworkUtils;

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
    public interface AvatarProgressListener {
        void onProgress(int progress);
    }
    
    @SuppressLint("CheckResult")
    public static void fetchAvatar(final Context context, String avatarUrl, final AvatarCallback callback) {
        b.e(UserHelper.buildUrl(avatarUrl)).f(new d_2<String, File>() {
            @Override
            public File a(String avatarUrl) {
                URL url = null;
                try {
                    url = new URL(avatarUrl);
                    HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    File file = new File(context.getFilesDir() + File.separator + "avatar.png");
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return file;
                } catch (IOException e) {
                    // Log exception
                    e.printStackTrace();
                    return null;
                }
            }
        }).l(i.a.k.a.b()).g(i.a.f.b.a.a()).m(new a<File>() {
            @Override
            public void a() {}

            @Override
            public void c(Throwable e) {
                callback.onFailure();
            }

            @Override
            public void d(File file) {
                callback.onSuccess();
            }
        });
    }

    
    @SuppressLint("CheckResult")
    public static void uploadAvatar(final Context context, Bitmap bitmap, final String token, AvatarProgressListener listener, final StatusCallback callback) {
        if (LoginChecker.isTokenExpired(context)) {
            LoginChecker.refreshToken(context, new LoginChecker.LoginCallback() {
                @Override
                public void suc() {
                    String token = NetworkUtils.getToken(context);
                    sendAvatar(context, bitmap, token, listener, callback);
                }

                @Override
                public void err(String msg) {
                    UiUtils.showToast(msg, 0);
                }
            });
        } else {
            sendAvatar(context, bitmap, token, listener, callback);
        }
    }

    @SuppressLint("CheckResult")
    private static void sendAvatar(final Context context, final Bitmap bitmap, final String token, final AvatarProgressListener listener, final StatusCallback callback) {
        String url = ApiConfig.API_URL + "/user/avatar";
        b.e(url).f(new d_2<String, String>() {
            @Override
            public String a(String url) {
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
                File compressedImageFile = new h.a.a.a(context).a(file);
                final long length = compressedImageFile.length();

                MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
                String fileName = "avatar." + MEDIA_TYPE_PNG.subtype();
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("avatar", fileName,
                                new ProgressRequestBody(compressedImageFile, "image/png", new ProgressRequestBody.ProgressListener() {
                                    @Override
                                    public void onProgress(long num) {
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
                    response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    compressedImageFile.delete();
                    return response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).l(i.a.k.a.b()).g(i.a.f.b.a.a()).m(new a<String>() {
            @Override
            public void a() {}

            @Override
            public void c(Throwable e) {}

            @Override
            public void d(String res) {
                try {
                    JSONObject obj = new JSONObject(res);
                    if (obj.has("type")) {
                        String type = obj.getString("type");
                        String msg = ErrorMessages.getMessage(obj.getInt("code"));
                        if (type.equals("error")) {
                            if (!((Activity) context).isFinishing()) {
                                callback.onError(msg);
                            }
                        } else if (type.equals("ok")) {
                            if (!((Activity) context).isFinishing()) {
                                callback.onSuccess();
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
