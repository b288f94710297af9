/*
 * Shows the signed-in account stored by NetworkUtils and lets the user edit it. onCreateView
 * caches the views, loads a placeholder avatar, wires each row to its bottom sheet and takes over
 * the main activity's refresh button, which onDestroy releases again. onResume reloads the stored profile and
 * redraws it through refreshProfile and updateProfileViews. A refresh fetches the account and
 * avatar from the server, avatar taps go through a storage-permission check to the image cropper
 * whose result opens ProfileImageSheet, and logout hands off to LogoutCallback. The avatar is kept
 * as avatar.png in the app's files directory and is read with Picasso's memory cache bypassed.
 */
package io.github.renmezo.easynews.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.account.api.LogoutApi;
import io.github.renmezo.easynews.api.message.AccountCallback;
import io.github.renmezo.easynews.api.message.AvatarCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.NavHeaderHelper;
import io.github.renmezo.easynews.ui.activity.main.NavigationRouter;
import io.github.renmezo.easynews.user.AccountFetcher;
import io.github.renmezo.easynews.user.AvatarManager;
import io.github.renmezo.easynews.user.Subscription;
import io.github.renmezo.easynews.user.UserProfile;

import java.io.File;

public class AccountFragment extends Fragment {
    /**
     * Package-private so LogoutCallback can hide it when the logout request returns.
     */
    ProgressBar logoutProgress;
    private Context context;
    private TextView emailText;
    private TextView reputationText;
    private TextView nameText;
    private TextView signatureText;
    private TextView locationText;
    private TextView vipTtlText;
    private ImageView avatarImage;
    /**
     * Null until onResume or a fetch reads it from NetworkUtils. The editing rows ignore taps while it
     * is null.
     */
    private UserProfile profile;
    /**
     * Taken from the fragment arguments in onCreateView. When true, refreshProfile downloads the
     * avatar before showing it instead of reusing the stored file.
     */
    private boolean launchedFromLogin;
    private Button logoutButton;

    /**
     * Before Android 6.0 (API 23), permissions are granted at install time, so the runtime check
     * applies only from M onward.
     */
    private boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removes the stored avatar when the profile has no avatar URL. The boolean result of delete
     * is ignored, so a missing file is not an error.
     */
    private void deleteAvatarFile() {
        new File(context.getFilesDir() + File.separator + "avatar.png").delete();
    }

    /**
     * Does nothing while profile is null; otherwise it fills the text views. For subscription type
     * "2828", the TTL in seconds is multiplied by 1000 to get milliseconds and shown relative to
     * now, so a TTL three days ahead renders as an abbreviated "in 3 days". If several
     * subscriptions match, the last one wins.
     */
    private void updateProfileViews() {
        if (profile != null) {
            for (Subscription subscription : profile.getSubscriptions()) {
                if (subscription.getType().equals("2828")) {
                    CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(subscription.getTtl() * 1000L,
                            System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE);
                    vipTtlText.setText(relativeTime.toString());
                }
            }

            nameText.setText(profile.getName());
            signatureText.setText(profile.getSignature());
            signatureText.post(new Runnable() {
                @Override
                public void run() {
                    // The line count is only known once the text has been laid out
                    if (signatureText.getLineCount() == 1) {
                        signatureText.setGravity(Gravity.END);
                    } else {
                        signatureText.setGravity(Gravity.START);
                    }
                }
            });

            // Converted to a String first because TextView.setText(int) would treat the number as
            // a resource id.
            String scoreString = "" + profile.getReputation();
            reputationText.setText(scoreString);
            emailText.setText(profile.getEmail());

            // An empty location leaves whatever text the view already holds.
            if (!profile.getLocation().isEmpty()) {
                locationText.setText(profile.getLocation());
            }
        }
    }

    /**
     * Decides where the avatar comes from. After a login it is downloaded first, and the header
     * and image update once the download completes; otherwise the file already on disk is shown.
     * With no profile or an empty avatar URL, the stored file is deleted. The header info and text
     * views are refreshed immediately in every case, before any download finishes.
     */
    private void refreshProfile() {
        if (profile != null && !profile.getAvatarUrl().isEmpty()) {
            if (launchedFromLogin) {
                // A cancelled download changes nothing on screen.
                AvatarManager.fetchAvatar(getContext(), profile.getAvatarUrl(), new AvatarCallback() {
                    @Override
                    public void onComplete() {
                        NavHeaderHelper.loadSavedAvatar((MainActivity) getActivity());
                        loadAvatarImage();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                loadAvatarImage();
            }
        } else {
            deleteAvatarFile();
        }
        NavHeaderHelper.showUserInfo((MainActivity) getActivity());
        updateProfileViews();
    }

    /**
     * Always reads avatar.png from the files directory. MemoryPolicy.NO_CACHE skips Picasso's
     * memory-cache lookup, so a replaced file at the same path is decoded again instead of an
     * older bitmap being reused.
     */
    private void loadAvatarImage() {
        File avatarFile = new File(context.getFilesDir() + File.separator + "avatar.png");
        RequestCreator requestCreator = Picasso.get().load(avatarFile);
        requestCreator.placeholder(R.drawable.profile_placeholder);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
        requestCreator.into(avatarImage);

    }

    /**
     * The flag is stored under "is_launch_from_login_ui", the same key onCreateView reads from the
     * Bundle getArguments() returns, so the two strings must stay identical.
     */
    public static AccountFragment newInstance(boolean launchedFromLogin) {
        AccountFragment fragment = new AccountFragment();

        Bundle args = new Bundle();
        args.putBoolean("is_launch_from_login_ui", launchedFromLogin);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Triggered by the main activity's refresh button. On success the profile is re-read from
     * NetworkUtils and the text views update at once. If there is an avatar URL the image is
     * downloaded too, and only after that do the header refresh and refreshProfile run. Errors
     * appear as a snackbar and leave the current views unchanged.
     */
    private void fetchProfile() {
        AccountFetcher.fetchAccount(context,
                NetworkUtils.getSessionId(context), new AccountCallback() {
                    @Override
                    public void onComplete() {
                        profile = NetworkUtils.getAccount(context);
                        if (profile != null && !profile.getAvatarUrl().isEmpty()) {
                            AvatarManager.fetchAvatar(getContext(), profile.getAvatarUrl(), new AvatarCallback() {
                                @Override
                                public void onComplete() {
                                    NavHeaderHelper.refreshProfile((MainActivity) getActivity());
                                    refreshProfile();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                        updateProfileViews();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        UiUtils.showSnackbar(errorMsg);
                    }
                });
    }

    private void cropAvatarImage() {
        // Starts the cropper with a null image URI and grid guidelines turned on. onActivityResult
        // handles its outcome through request code 203.
        CropImage.ActivityBuilder builder = CropImage.activity(null);
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setCropMenuCropButtonIcon(R.drawable.ic_done);

        builder.start((MainActivity) getActivity());


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 3333 is the request code the avatar click passes to requestPermissions. An empty
        // grantResults, as from an interrupted request, or a denial does nothing, so the user must
        // tap the avatar again.
        if (requestCode == 3333) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cropAvatarImage();
            }
        }
    }

    @Override
    public void onResume() {
        // Re-reading the profile here picks up changes saved with NetworkUtils.setAccount, such as
        // a new name from UserNameUpdateListener.
        super.onResume();
        profile = NetworkUtils.getAccount(context);
        refreshProfile();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // While the request runs, the button is hidden and a spinner shown. LogoutCallback hides
        // the spinner whichever way the request ends.
        logoutButton.setOnClickListener(v -> {
            logoutProgress.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            LogoutApi.logout(getContext(), NetworkUtils.getSessionId(context), new LogoutCallback(AccountFragment.this));
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 203: crop activity request, 204: crop activity error result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            // The crop result is read before resultCode is checked because both the success and
            // the error branch use it. Any other result code, such as a cancelled crop, is
            // ignored.
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                FragmentTransaction fragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                // ProfileImageSheet is built from result.getUri() and added under the tag
                // "ProfileImageBottomSheetFragment".
                ProfileImageSheet bottomSheetFragment = ProfileImageSheet.newInstance(result.getUri());

                fragmentTransaction.add(bottomSheetFragment, "ProfileImageBottomSheetFragment");
                fragmentTransaction.commitAllowingStateLoss();

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                Toast.makeText(context,
                        "Cropping failed: " + result.getError(), Toast.LENGTH_LONG)
                        .show();

            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_accout, container, false);

        // The refresh button belongs to the main activity. It is shown and pointed at fetchProfile
        // here, and onDestroy undoes both steps.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getRefreshButton().setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).getRefreshButton().setOnClickListener(v -> fetchProfile());
        }

        // getBoolean without a default yields false if the key is missing, for example when the
        // fragment was not created through newInstance.
        launchedFromLogin = getArguments().getBoolean("is_launch_from_login_ui");
        avatarImage = (ImageView) rootView.findViewById(R.id.profile_image);
        // A placeholder is shown right away; refreshProfile later replaces it with the stored
        // avatar file.
        RequestCreator requestCreator = Picasso.get().load(R.drawable.profile_placeholder);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
        requestCreator.into(avatarImage);

        emailText = (TextView) rootView.findViewById(R.id.email_content);
        reputationText = (TextView) rootView.findViewById(R.id.reputation_score);
        nameText = (TextView) rootView.findViewById(R.id.name);
        signatureText = (TextView) rootView.findViewById(R.id.signature_content);
        locationText = (TextView) rootView.findViewById(R.id.location_content);
        vipTtlText = (TextView) rootView.findViewById(R.id.vip_ttl);

        // Cropping needs storage access, so the permission is checked first and, if missing,
        // requested with code 3333. onRequestPermissionsResult then resumes the crop.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasStoragePermission()) {
                    cropAvatarImage();
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3333);
                }
            }
        });

        View vipContainer = (View) rootView.findViewById(R.id.vip_container);

        // The VIP row calls NavigationRouter.selectInitialItem on the main activity instead of
        // opening an editor.
        vipContainer.setOnClickListener(v -> NavigationRouter.selectInitialItem((MainActivity) getActivity()));

        RelativeLayout userNameContainer = (RelativeLayout) rootView.findViewById(R.id.user_name_container);
        // Each editing row opens its bottom sheet only once a profile is loaded, and shows it
        // under the tag from fragment.getTag().
        userNameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile != null) {
                    UserNameDialogFragment fragment = UserNameDialogFragment.newInstance();
                    fragment.show(getActivity()
                            .getSupportFragmentManager(), fragment.getTag());
                }
            }
        });

        RelativeLayout signatureContainer = (RelativeLayout) rootView.findViewById(R.id.signature_container);
        signatureContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile != null) {
                    SignatureSheet fragment = SignatureSheet.newInstance();
                    fragment.show(getActivity()
                            .getSupportFragmentManager(), fragment.getTag());
                }
            }
        });

        RelativeLayout coinsContainer = (RelativeLayout) rootView.findViewById(R.id.coins_layout_container);
        coinsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile != null) {
                    CoinTransferDialog fragment = CoinTransferDialog.newInstance();
                    fragment.show(getActivity()
                            .getSupportFragmentManager(), fragment.getTag());
                }
            }
        });

        RelativeLayout locationContainer = (RelativeLayout) rootView.findViewById(R.id.location_container);
        locationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile != null) {
                    LocationEditDialog fragment = LocationEditDialog.newInstance();
                    fragment.show(getActivity()
                            .getSupportFragmentManager(), fragment.getTag());
                }
            }
        });


        // Assigned here because onViewCreated, which runs after onCreateView, attaches the logout
        // click handler to it.
        logoutButton = (Button) rootView.findViewById(R.id.logout_btn);
        logoutProgress = (ProgressBar) rootView.findViewById(R.id.logouting);


        return rootView;
    }

    @Override
    public void onDestroy() {
        // Hiding and clearing the button stops the activity's shared refresh button from calling
        // fetchProfile on this fragment once onDestroy has run.
        super.onDestroy();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getRefreshButton().setVisibility(View.GONE);
            ((MainActivity) getActivity()).getRefreshButton().setOnClickListener(null);
        }
    }


}
