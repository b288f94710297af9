/*
 * Bottom sheet for editing the location in the stored account profile. onAttach keeps the context
 * and loads the profile, onCreateView binds the editor, done button and progress bar, and onResume
 * reloads the profile and fills the editor. The done button sends the text with updateLocation and
 * hands the dialog to LocationUpdateCallback, which saves the result or restores the UI.
 */
package io.github.renmezo.easynews.account;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.UserProfile;
import io.github.renmezo.easynews.user.UserSettingsApi;

public class LocationEditDialog extends BottomSheetDialogFragment {
    /**
     * Fields are package-private because LocationUpdateCallback reads and changes them directly.
     */
    Context context;
    UserProfile profile;

    EditText locationEditor;
    Button doneButton;
    ProgressBar updatingBar;

    private void setupViews() {
        locationEditor.setText(profile.getLocation());
        // Puts the cursor after the last character of the prefilled location.
        locationEditor.setSelection(profile.getLocation().length());

        doneButton.setOnClickListener(
            v -> {
                // Progress replaces the button and cancelling is blocked until
                // LocationUpdateCallback answers.
                updatingBar.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                setCancelable(false);

                UserSettingsApi.updateLocation(context,
                    NetworkUtils.getSessionId(context),
                    locationEditor.getText().toString(),
                    new LocationUpdateCallback(this));
            });
    }

    public static LocationEditDialog newInstance() {
        return new LocationEditDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on each resume so the editor starts from the latest saved location.
        profile = NetworkUtils.getAccount(context);

        setupViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        profile = NetworkUtils.getAccount(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned with the theme from UiUtils.getThemeResourceId so the sheet
        // follows the current app theme.
        View view =
            inflater
                .cloneInContext(new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId()))
                .inflate(R.layout.bottom_sheet_location, container, false);

        locationEditor = view.findViewById(R.id.location_editor);
        doneButton = view.findViewById(R.id.done);
        updatingBar = view.findViewById(R.id.updating);

        return view;
    }
}
