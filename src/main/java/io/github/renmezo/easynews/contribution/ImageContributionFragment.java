/*
 * Lets the user pick and crop an image, shows a preview and uploads the image as a multipart form
 * together with the user's id. The select button checks storage permission, then openImagePicker
 * starts the crop flow through the hosting MainActivity. MakeElerBetterFragment forwards the crop
 * result to onActivityResult, which shows the preview and gives the upload button its click
 * action. Uploading renews the session when needed, loads the bitmap from the cropped Uri and
 * hands it to uploadImage. uploadImage writes the file, processes it and posts it, reporting
 * progress to progressView. The restart button puts the steppers and upload widgets back in their
 * starting state.
 */
package io.github.renmezo.easynews.contribution;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.ProgressRequestBody;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.account.api.LoginChecker;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import id.zelory.compressor.Compressor;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import moe.feng.common.stepperview.VerticalStepperItemView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageContributionFragment extends Fragment {

    private Context context;

    /**
     * Filled in onCreateView. The crop result uses index 0 and the upload reply uses index 1.
     */
    private VerticalStepperItemView[] steppers= new VerticalStepperItemView[3];
    private boolean hasStoragePermission() {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // Below API level 23 (M) permissions are granted at install time, so true is returned
        // without any check.
        if(currentAPIVersion>= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }
    private CircleProgressBar progressView;
    private FloatingActionButton uploadButton;
    private Disposable uploadDisposable;

    private void openImagePicker(){
        CropImage.ActivityBuilder builder = CropImage.activity(null);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setCropMenuCropButtonIcon(R.drawable.ic_done);
        // context is cast to MainActivity, so this fragment must be attached to that activity or
        // the cast throws.
        builder.start( (MainActivity) context );
    }



    @SuppressLint("CheckResult")
    private void uploadImage(Bitmap bitmap) {
        // The same url value is passed into the chain below and is the target of the POST built
        // inside it.
        final String url = ApiConfig.apiBaseUrl + "/navimg/beta ";


        // Save, compress and upload the image off the main thread
        uploadDisposable = Observable.just(url)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws IOException {
                        // Uses a fixed name in the app's private files directory. A file left by
                        // an earlier upload is deleted first, so the write starts from a new file.
                        final String imgFilename = "img.png";
                        File tempDir = context.getFilesDir();
                        final File img = new File(tempDir+ File.separator+imgFilename);
                        if(img.exists()){
                            img.delete();
                        }
                        try (FileOutputStream out = new FileOutputStream(img)) {
                            // Bitmap.compress ignores the quality value for PNG output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 75, out);
                            out.flush();
                            out.close();
                        } catch (Exception e){
                            // A failed write is logged and ends the upload with an error.
                            e.printStackTrace();
                            throw new IOException(e);
                        }

                        File compressedImage = new Compressor(context).compressToFile(img);
                        // The size of the file actually sent is the denominator for progress. For
                        // example, 50000 reported out of 200000 bytes gives 25 percent.
                        final long length = compressedImage.length();

                        // MediaType.parse("image/png").subtype() yields png, so the part is named
                        // img.png.
                        String postImgFilename = "img." +
                                MediaType.parse("image/png").subtype();
                        final String prefix = "image/png";


                        // The account's user id is sent as a second form field next to the image
                        // part.
                        UserProfile userProfile = NetworkUtils.getAccount(context);
                        okhttp3.RequestBody formBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("img", postImgFilename,
                                        new ProgressRequestBody(compressedImage,
                                                prefix, new ProgressRequestBody.ProgressListener() {
                                            @Override
                                            public void onProgress(long num) {
                                                // Casting to float before dividing stops integer
                                                // division from truncating every partial value to 0.
                                                float percent = (float)num/length * 100;
                                                // Called on the upload's IO thread, so the view is
                                                // updated on the main thread.
                                                progressView.post(() -> progressView.setProgress((int)percent));
                                            }
                                        }))
                                .addFormDataPart("user_id", userProfile.getUserId())
                                .build();
                        Request request = new Request.Builder()
                                .url(url)
                                .post(formBody)
                                .build();
                        // A new client is created for each upload.
                        // FirebasePerfOkHttpClient.execute runs the call synchronously and records
                        // it for Firebase Performance Monitoring.
                        OkHttpClient okHttpClient = new OkHttpClient();
                        try {
                            Response response = FirebasePerfOkHttpClient
                                    .execute(okHttpClient.newCall(request));
                            // The processed file is deleted only after a response arrives. If the
                            // call throws an IOException, the file stays in the files directory.
                            compressedImage.delete();

                            // The raw body text is passed on to onNext below for JSON parsing. null
                            // is returned when the call throws.
                            return response.body().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<String>() {
            @Override
            public void onNext(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.has("type")) {
                        String type = jsonObject.getString("type");
                        if (type.equals("error")) {
                            int errorCode = jsonObject.getInt("code");
                            if (errorCode == 40002) {
                                UiUtils.showSnackbar(getString(R.string.upload_failed));
                            }
                        } else if (type.equals("ok")) {
                          steppers[1].nextStep();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                progressView.setVisibility(View.GONE);
                uploadButton.show();
                UiUtils.showSnackbar(getString(R.string.upload_failed));
            }
        });


    }

    private ImageView imagePreview;


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code sent by the select button is handled. A denied permission leaves
        // the picker closed and shows no message.
        if(requestCode==3335){
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203: crop activity request, 204: crop error
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if(resultCode == Activity.RESULT_OK){
                // Every successful crop registers a new upload listener, so a later tap uploads
                // the most recent cropped Uri.
                steppers[0].nextStep();

                final Uri uri = result.getUri();
                Picasso.get().load(uri).into(imagePreview);

                // The listener is set here rather than in onCreateView, so the upload button does
                // nothing until a crop succeeds.
                uploadButton.setOnClickListener(v -> {
                    // Follows the same two branches as submitFeedback: renew the session first
                    // when it is near expiry, otherwise upload at once. Both branches do identical
                    // work, so any change must be made in both.
                    if(LoginChecker.isSessionExpiringSoon(context)) {
                        LoginChecker.ensureSession(context, new LoginChecker.LoginCallback() {
                            @Override
                            public void err(String message) {
                                UiUtils.showToast(message, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void suc() {
                                uploadButton.hide();
                                progressView.setVisibility(View.VISIBLE);

                                try {
                                    // The bitmap is read through the content resolver. If that
                                    // fails the exception is logged and the upload button returns.
                                    Bitmap bitmap
                                            = MediaStore.Images
                                            .Media
                                            .getBitmap(getActivity()
                                                    .getContentResolver(), uri);

                                    uploadImage(bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    progressView.setVisibility(View.GONE);
                                    uploadButton.show();
                                }
                            }
                        });
                    }
                    else {
                        uploadButton.hide();
                        progressView.setVisibility(View.VISIBLE);

                        try {
                            Bitmap bitmap
                                    = MediaStore.Images
                                    .Media
                                    .getBitmap(getActivity()
                                            .getContentResolver(), uri);

                            uploadImage(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                            progressView.setVisibility(View.GONE);
                            uploadButton.show();
                        }
                    }
                });
            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                UiUtils.showSnackbar("Cropping failed");
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (uploadDisposable != null) {
            uploadDisposable.dispose();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_contribution_image,
                        container,false);

        steppers[0] = (VerticalStepperItemView) view.findViewById(R.id.stepper_1);
        steppers[1] = (VerticalStepperItemView) view.findViewById(R.id.stepper_2);
        steppers[2] = (VerticalStepperItemView) view.findViewById(R.id.stepper_3);

        VerticalStepperItemView.bindSteppers(steppers);

        MaterialButton btnSelect = (MaterialButton) view.findViewById(R.id.btn_select);
        // With permission the picker opens at once. Otherwise the answer comes back through
        // onRequestPermissionsResult with request code 3335.
        btnSelect.setOnClickListener(view1 -> {
            if(hasStoragePermission()) {
               openImagePicker();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                        , 3335);
            }

        });



        // The upload path and the restart button both use these three views, so they must be
        // assigned before either can run.
        imagePreview = (ImageView) view.findViewById(R.id.image);
        uploadButton = (FloatingActionButton) view.findViewById(R.id.btn_upload);
        progressView = (CircleProgressBar) view.findViewById(R.id.progress);


        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.restart);

        // Sets state 1 on the first stepper and state 0 on the others, shows the upload
        // button, then hides the progress view and sets it to zero. The upload button keeps its
        // listener and the preview keeps its image.
        fab.setOnClickListener(v -> {
            steppers[0].setState(VerticalStepperItemView.STATE_SELECTED);
            steppers[1].setState(VerticalStepperItemView.STATE_NORMAL);
            steppers[2].setState(VerticalStepperItemView.STATE_NORMAL);

            uploadButton.show();
            progressView.setVisibility(View.GONE);
            progressView.setProgress(0);

        });

        return view;
    }
}
