/*
 * Bottom sheet for renaming the account. onResume loads the stored profile and wires the editor and done
 * button, the click sends the new name through UserSettingsApi, and UserNameUpdateListener
 * finishes the flow. The view and profile fields are package-private because that listener reads
 * and updates them.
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

public class UserNameDialogFragment extends BottomSheetDialogFragment {

    ProgressBar updatingProgress;
    Button doneButton;
    EditText userNameEditor;
    Context context;
    UserProfile profile;

    public static UserNameDialogFragment newInstance() {
        return new UserNameDialogFragment();
    }

    /**
     * Needs the views from onCreateView and a non-null profile. It pre-fills the current name and
     * puts the cursor after its last character, so a 5-letter name gets selection index 5.
     */
    private void setupListeners() {
        userNameEditor.setText(profile.getName());
        userNameEditor.setSelection(profile.getName().length());

        // The done button is hidden while the request runs so it cannot be pressed twice. Only the
        // listener's error path shows it again.
        doneButton.setOnClickListener(v -> {
            updatingProgress.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            setCancelable(false);
            UserSettingsApi.updateName(context, NetworkUtils.getSessionId(context), userNameEditor.getText().toString(),
                    new UserNameUpdateListener(UserNameDialogFragment.this));
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The profile is re-read from storage each time, so the editor shows the latest saved
        // name.
        profile = NetworkUtils.getAccount(context);
        setupListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        // Inflating through an inflater cloned with a ContextThemeWrapper applies the theme from
        // UiUtils.getThemeResourceId to this sheet's views.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId());
        // clone the inflater using the ContextThemeWrapper
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.bottom_sheet_user_name, container, false);

        userNameEditor = (EditText) rootView.findViewById(R.id.user_name_editor);
        doneButton = (Button) rootView.findViewById(R.id.done);
        updatingProgress = (ProgressBar) rootView.findViewById(R.id.updating);

        return rootView;
    }


}
