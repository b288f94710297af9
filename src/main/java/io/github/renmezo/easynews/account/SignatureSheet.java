/*
 * Lets the user edit their signature in a bottom sheet and submit it to the server. onResume
 * reloads the stored account, fills the editor with the current signature and wires the done
 * button. The button hands the text to UserSettingsApi with a SignatureCallback, which either
 * updates the local account or restores the sheet. The fields are package-private so that callback
 * can read and change them.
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

public class SignatureSheet extends BottomSheetDialogFragment {
    ProgressBar updatingProgress;
    Context context;
    EditText signatureEditor;
    Button doneButton;
    UserProfile user;


    public static SignatureSheet newInstance() {
        return new SignatureSheet();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume so the editor starts from the signature most recently saved to
        // the account.
        user = NetworkUtils.getAccount(context);
        setupDoneButton();
    }

    private void setupDoneButton() {
        signatureEditor.setText(user.getSignature());
        // Places the cursor after the last character of the current signature, for example at
        // position 5 for "hello".
        signatureEditor.setSelection(user.getSignature().length());
        doneButton.setOnClickListener(view -> {
            updatingProgress.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            // The sheet cannot be closed while the request runs; SignatureCallback either
            // dismisses it or makes it cancelable again.
            setCancelable(false);
            UserSettingsApi.updateSignature(context, NetworkUtils.getSessionId(context), signatureEditor.getText().toString(), new SignatureCallback(this));
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the theme from UiUtils applied to the sheet's views.
        LayoutInflater contextThemeWrapper = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), UiUtils.getThemeResourceId())
        );
        View view = contextThemeWrapper.inflate(R.layout.bottom_sheet_signature, container, false);
        signatureEditor = view.findViewById(R.id.signature_editor);
        doneButton = view.findViewById(R.id.done);
        updatingProgress = view.findViewById(R.id.updating);
        return view;
    }
}
