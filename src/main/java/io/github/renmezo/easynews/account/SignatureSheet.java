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
import io.github.renmezo.easynews.core.common.UiUtils;
import io.github.renmezo.easynews.core.net.NetworkUtils;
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
    public void M0() {
        super.M0();
        user = NetworkUtils.loadUserProfile(context);
        setupDoneButton();
    }

    private void setupDoneButton() {
        signatureEditor.setText(user.getSignature());
        signatureEditor.setSelection(user.getSignature().length());
        doneButton.setOnClickListener(view -> {
            updatingProgress.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            U1(false);
            UserSettingsApi.updateSignature(context, NetworkUtils.getUserId(context), signatureEditor.getText().toString(), new SignatureCallback(this));
        });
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
        View view = contextThemeWrapper.inflate(R.layout.bottom_sheet_signature, container, false);
        signatureEditor = view.findViewById(R.id.signature_editor);
        doneButton = view.findViewById(R.id.done);
        updatingProgress = view.findViewById(R.id.updating);
        return view;
    }
}
