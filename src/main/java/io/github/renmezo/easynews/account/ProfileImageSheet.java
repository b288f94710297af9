/*
 * Shows a bottom sheet that previews a picked image and uploads it as the signed-in user's avatar.
 * newInstance puts the image URI in the arguments, and onCreateView reads it back and decodes it
 * for the preview. onResume reloads the stored account before wiring the upload button, so user is
 * set before any click. The click decodes the image again and hands it to AvatarManager with a
 * progress listener and a status callback; on success these refresh the navigation header and
 * reopen the account screen.
 */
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
import android.widget.Toast;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.StatusCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.AvatarManager;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;
import io.github.renmezo.easynews.ui.activity.main.NavHeaderHelper;

import java.io.IOException;

public class ProfileImageSheet extends BottomSheetDialogFragment {
    /**
     * Content URI of the chosen image, read from the "image_uri" argument in onCreateView and
     * decoded again on upload.
     */
    private Uri imageUri;
    /**
     * Context captured in onAttach and passed to the account and upload helpers.
     */
    private Context context;
    private CircleProgressBar uploadProgress;
    private Button uploadButton;
    /**
     * Account loaded from NetworkUtils on each resume; after an upload its avatar URL is checked
     * and may be filled in.
     */
    private UserProfile user;

    private void setupUploadButton() {

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadProgress.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.INVISIBLE);
                // The sheet cannot be dismissed while the upload runs. Only the IOException branch
                // below turns this back on, because both upload callbacks dismiss the sheet
                // themselves.
                setCancelable(false);
                try {
                    // The image is decoded here instead of reusing the preview bitmap, so if the
                    // URI cannot be read, control lands in the catch block and nothing is
                    // uploaded.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
                    AvatarManager.uploadAvatar(context, bitmap, NetworkUtils.getSessionId(context), new AvatarManager.AvatarProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            // Progress reports are posted to the UI thread before the progress
                            // view is touched, since the listener is not assumed to run there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadProgress.setProgress(progress);
                                }
                            });
                        }
                    }, new StatusCallback() {
                        @Override
                        public void onComplete() {
                            uploadProgress.setVisibility(View.INVISIBLE);
                            // a user without an avatar gets the uploaded file's path stored locally
                            if (user.getAvatarUrl().isEmpty()) {
                                // For example, a user id of 42 gives the path "42/avatar.png",
                                // which is saved with the account through NetworkUtils.setAccount.
                                user.setAvatarUrl(user.getUserId() + "/avatar.png");
                                NetworkUtils.setAccount(context, user);
                            }
                            // The sheet may have been detached while the upload ran. Reloading the
                            // header and navigating both need the hosting MainActivity, so they
                            // are skipped without one.
                            if (getActivity() != null) {
                                NavHeaderHelper.loadSavedAvatar((MainActivity) getActivity());
                                MainActivityNavigator.openAccount((MainActivity) getActivity(), false);
                            }
                            dismiss();
                        }

                        @Override
                        public void onError(String message) {
                            // The button is shown again, but the sheet is dismissed right after
                            // the message, so the user must reopen it to retry.
                            uploadProgress.setVisibility(View.INVISIBLE);
                            uploadButton.setVisibility(View.VISIBLE);
                            UiUtils.showToast(message, Toast.LENGTH_SHORT);
                            dismiss();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // When the image cannot be read, the sheet returns to its idle, cancelable
                    // state so the user can try again or close it.
                    uploadProgress.setVisibility(View.INVISIBLE);
                    uploadButton.setVisibility(View.VISIBLE);
                    setCancelable(true);
                }
            }
        });

    }

    public static ProfileImageSheet newInstance(Uri imageUri) {
        ProfileImageSheet fragment = new ProfileImageSheet();
        Bundle args = new Bundle();
        args.putParcelable("image_uri", imageUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        user = NetworkUtils.getAccount(context);
        setupUploadButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates through a clone of the inflater bound to the theme from UiUtils, so the sheet's
        // views take that theme's styling.
        LayoutInflater contextThemeWrapper = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId())
        );
        View view = contextThemeWrapper.inflate(R.layout.bottom_sheet_profile_image, container, false);
        ImageView profileImageView = view.findViewById(R.id.profile_image);
        imageUri = getArguments().getParcelable("image_uri");
        try {
            // If decoding fails, only the preview is skipped; the upload button is still wired in
            // onResume.
            Bitmap profileImageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
            profileImageView.setImageBitmap(profileImageBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        uploadProgress = view.findViewById(R.id.custom_progress);
        uploadButton = view.findViewById(R.id.upload);

        return view;
    }
}
