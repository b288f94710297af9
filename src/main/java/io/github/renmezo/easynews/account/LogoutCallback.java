/*
 * Finishes a logout request for AccountFragment. Both outcomes hide its spinner and, when getActivity() is
 * non-null, run the main activity's logout handling and reset the header avatar.
 */
package io.github.renmezo.easynews.account;

import android.view.View;

import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;
import io.github.renmezo.easynews.ui.activity.main.NavHeaderHelper;

class LogoutCallback implements ResultCallback {
    final AccountFragment owner;

    LogoutCallback(AccountFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(String result) {
        owner.logoutProgress.setVisibility(View.GONE);
        if (owner.getActivity() != null) {
            MainActivityNavigator.openLogin((MainActivity) owner.getActivity());
            NavHeaderHelper.resetProfileImage((MainActivity) owner.getActivity());
        }
    }

    /**
     * A server error is shown as a snackbar, but the same local logout steps as on success still
     * run.
     */
    @Override
    public void onError(String errorMsg) {
        UiUtils.showSnackbar(errorMsg);
        owner.logoutProgress.setVisibility(View.GONE);
        if (owner.getActivity() != null) {
            MainActivityNavigator.openLogin((MainActivity) owner.getActivity());
            NavHeaderHelper.resetProfileImage((MainActivity) owner.getActivity());
        }
    }
}
