package io.github.renmezo.easynews.account;

import android.view.View;

import io.github.renmezo.easynews.core.common.ResultCallback;
import io.github.renmezo.easynews.core.common.UiUtils;
import io.github.renmezo.easynews.core.network.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.MainActivityNavigator;

class LocationUpdateCallback implements ResultCallback {
    final LocationEditDialog owner;

    LocationUpdateCallback(LocationEditDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(String message) {
        owner.updatingBar.setVisibility(View.GONE);
        owner.profile.setLocation(
            owner.locationEditor.getText().toString());
        NetworkUtils.saveUserProfile(owner.context, owner.profile);

        if(owner.t()!=null){
            MainActivityNavigator.openAccount((MainActivity) owner.t(), false);
        }

        owner.O1();
    }

    @Override
    public void onError(String error) {
        UiUtils.showMessage(error);

        owner.updatingBar.setVisibility(View.GONE);
        owner.doneButton.setVisibility(View.VISIBLE);

        owner.O1();
    }
}
