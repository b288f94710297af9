/*
 * Handles the server reply to LocationEditDialog's update by working directly on the dialog's
 * fields. On success it writes the edited text into the dialog's profile, saves it with
 * NetworkUtils.setAccount, reopens the account screen and dismisses the dialog. On error it shows
 * a snackbar and brings back the done button and cancelling.
 */
package io.github.renmezo.easynews.account;

import android.view.View;

import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;

class LocationUpdateCallback implements ResultCallback {
    final LocationEditDialog owner;

    LocationUpdateCallback(LocationEditDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(String message) {
        owner.updatingBar.setVisibility(View.GONE);
        owner.profile.setLocation(
            owner.locationEditor.getText().toString());
        // Saving the profile means later NetworkUtils.getAccount calls return the new location.
        NetworkUtils.setAccount(owner.context, owner.profile);

        if(owner.getActivity()!=null){
            MainActivityNavigator.openAccount((MainActivity) owner.getActivity(), false);
        }

        owner.dismiss();
    }

    @Override
    public void onError(String error) {
        UiUtils.showSnackbar(error);

        owner.updatingBar.setVisibility(View.GONE);
        owner.doneButton.setVisibility(View.VISIBLE);
        owner.setCancelable(true);
    }
}
