/*
 * Handles the reply to a user-name update for a UserNameDialogFragment, reading and changing that
 * dialog's package-private fields directly.
 */
package io.github.renmezo.easynews.account;

import android.view.View;

import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;
import io.github.renmezo.easynews.ui.activity.main.NavHeaderHelper;

class UserNameUpdateListener implements ResultCallback {
    final UserNameDialogFragment owner;

    UserNameUpdateListener(UserNameDialogFragment owner) {
        this.owner = owner;
    }

    /**
     * On success the saved name comes from the editor text, not from result. The profile is then
     * persisted with NetworkUtils.setAccount, and when getActivity() is non-null the navigation header and
     * main screen are refreshed.
     */
    @Override
    public void onResult(String result) {
        owner.updatingProgress.setVisibility(View.GONE);
        owner.profile.setName(owner.userNameEditor.getText().toString());
        NetworkUtils.setAccount(owner.context, owner.profile);
        if (owner.getActivity() != null) {
            NavHeaderHelper.showUserInfo((MainActivity) owner.getActivity());
            MainActivityNavigator.openAccount((MainActivity) owner.getActivity(), false);
        }
        owner.dismiss();
    }

    /**
     * On failure the done button that was hidden during submission is shown again and the sheet
     * stays open and cancelable, so the user can retry.
     */
    @Override
    public void onError(String errorMsg) {
        UiUtils.showSnackbar(errorMsg);
        owner.updatingProgress.setVisibility(View.GONE);
        owner.doneButton.setVisibility(View.VISIBLE);
        owner.setCancelable(true);
    }
}
