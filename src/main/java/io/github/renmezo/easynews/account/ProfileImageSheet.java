package io.github.renmezo.easynews.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.core.common.StatusCallback;
import io.github.renmezo.easynews.core.common.UiUtils;
import io.github.renmezo.easynews.core.net.NetworkUtils;
import io.github.renmezo.easynews.user.AvatarManager;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;
import io.github.renmezo.easynews.ui.activity.main.NavHeaderHelper;

import java.io.IOException;

public class ProfileImageSheet extends BottomSheetDialogFragment {
    private Uri imageUri;
    private Context context;
    private CircleProgressBar uploadProgress;
    private Button uploadButton;
    private UserProfile user;

    private void setupUploadButton() {

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadProgress.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.INVISIBLE);
                U1(false);
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(t().getContentResolver(), imageUri);
                    AvatarManager.uploadAvatar(context, bitmap, NetworkUtils.getUserId(context), new AvatarManager.AvatarProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            t().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadProgress.setProgress(progress);
                                }
                            });
                        }
                    }, new StatusCallback() {
                        @Override
                        public void onSuccess() {
                            uploadProgress.setVisibility(View.INVISIBLE);
                            // a user without an avatar gets the uploaded file's path stored locally
                            if (user.getAvatarUrl().isEmpty()) {
                                user.setAvatarUrl(user.getUserId() + "/avatar.png");
                                NetworkUtils.saveUserProfile(context, user);
                            }
                            if (t() != null) {
                                NavHeaderHelper.loadSavedAvatar((MainActivity) t());
                                MainActivityNavigator.openMainScreen((MainActivity) t(), false);
                            }
                            O1();
                        }

                        @Override
                        public void onFailure(String message) {
                            uploadProgress.setVisibility(View.INVISIBLE);
                            uploadButton.setVisibility(View.VISIBLE);
                            UiUtils.showToast(message);
                            O1();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static ProfileImageSheet newInstance(Uri imageUri) {
        ProfileImageSheet fragment = new ProfileImageSheet();
        Bundle args = new Bundle();
        args.putParcelable("image_uri", imageUri);
        fragment.y1(args);
        return fragment;
    }

    @Override
    public void M0() {
        super.M0();
        user = NetworkUtils.loadUserProfile(context);
        setupUploadButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater contextThemeWrapper = inflater.cloneInContext(
                new ContextThemeWrapper(t(), UiUtils.getDialogTheme())
        );
        View view = contextThemeWrapper.inflate(R.layout.bottom_sheet_profile_image, container, false);
        ImageView profileImageView = view.findViewById(R.id.profile_image);
        imageUri = y().getParcelable("image_uri");
        try {
            Bitmap profileImageBitmap = MediaStore.Images.Media.getBitmap(t().getContentResolver(), imageUri);
            profileImageView.setImageBitmap(profileImageBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        uploadProgress = view.findViewById(R.id.custom_progress);
        uploadButton = view.findViewById(R.id.upload);

        return view;
    }
}
