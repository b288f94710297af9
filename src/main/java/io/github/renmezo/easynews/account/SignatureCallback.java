package io.github.renmezo.easynews.account;

import android.view.View;

import io.github.renmezo.easynews.core.common.ResultCallback;
import io.github.renmezo.easynews.core.common.UiUtils;
import io.github.renmezo.easynews.core.net.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;

class SignatureCallback implements ResultCallback {
    final SignatureSheet sheet;

    SignatureCallback(SignatureSheet signatureSheet) {
        sheet = signatureSheet;
    }

    @Override
    public void onSuccess(String message) {
        sheet.updatingProgress.setVisibility(View.GONE);
        sheet.user.setSignature(sheet.signatureEditor.getText().toString());
        NetworkUtils.saveUserProfile(sheet.context, sheet.user);
        if (sheet.t() != null) {
            MainActivityNavigator.openMainScreen((MainActivity) sheet.t(), false);
        }
        sheet.O1();
    }

    @Override
    public void onFailure(String message) {
        UiUtils.showToast(message);
        sheet.updatingProgress.setVisibility(View.GONE);
        sheet.doneButton.setVisibility(View.VISIBLE);
        sheet.O1();
    }
}
