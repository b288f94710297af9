/*
 * Handles the server's reply to a signature update for a SignatureSheet, reading and changing the
 * sheet's package-private fields. On success, the editor's text is stored in the cached account,
 * the account screen is reopened and the sheet is dismissed. On error, the message is shown and
 * the sheet is made usable and cancelable again.
 */
package io.github.renmezo.easynews.account;

import android.view.View;
import android.widget.Toast;

import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;

class SignatureCallback implements ResultCallback {
    final SignatureSheet sheet;

    SignatureCallback(SignatureSheet signatureSheet) {
        sheet = signatureSheet;
    }

    @Override
    public void onResult(String message) {
        sheet.updatingProgress.setVisibility(View.GONE);
        // The stored signature is read from the editor when the reply arrives, so any edit made
        // during the request is what gets saved locally.
        sheet.user.setSignature(sheet.signatureEditor.getText().toString());
        NetworkUtils.setAccount(sheet.context, sheet.user);
        if (sheet.getActivity() != null) {
            MainActivityNavigator.openAccount((MainActivity) sheet.getActivity(), false);
        }
        sheet.dismiss();
    }

    @Override
    public void onError(String message) {
        UiUtils.showToast(message, Toast.LENGTH_SHORT);
        sheet.updatingProgress.setVisibility(View.GONE);
        // The sheet stays open with its text, so the user can press done again or close it.
        sheet.doneButton.setVisibility(View.VISIBLE);
        sheet.setCancelable(true);
    }
}
