/*
 * Applies a confirmed transfer of coins from the local wallet to the cloud account in
 * CoinTransferDialog. It updates both balances, the stored profile and the nav header, then
 * restores the transfer button. Balances change only in onResult, so an error leaves them as they
 * were.
 */
package io.github.renmezo.easynews.account;

import android.view.View;
import android.widget.Toast;

import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.ResultCallback;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.ui.activity.main.MainActivity;
import io.github.renmezo.easynews.ui.activity.main.NavHeaderHelper;

class CoinAddCallback implements ResultCallback {
    final CoinTransferDialog owner;
    final int amount;

    CoinAddCallback(CoinTransferDialog owner, int amount) {
        this.owner = owner;
        this.amount = amount;
    }

    @Override
    public void onResult(String result) {
        // Moves the amount from the local wallet to the cloud account
        CoinUtils.addCoins(-amount);
        owner.localWalletText.setText(String.valueOf(CoinUtils.getCoins()));
        // Example: local 50, cloud 20 and amount 10 give local 40 and cloud 30. The new cloud
        // total is written into the profile and saved.
        owner.cloudCoins += amount;
        owner.cloudWalletText.setText(String.valueOf(owner.cloudCoins));
        owner.profile.setCoins(owner.cloudCoins);
        NetworkUtils.setAccount(owner.context, owner.profile);
        NavHeaderHelper.showUserInfo((MainActivity) owner.getActivity());
        owner.transferringBar.setVisibility(View.GONE);
        owner.transferButton.setVisibility(View.VISIBLE);
        owner.setCancelable(true);
    }

    @Override
    public void onError(String errorMsg) {
        // The request failed, so neither balance is touched; only the spinner and button are
        // restored.
        UiUtils.showToast(errorMsg, Toast.LENGTH_SHORT);
        owner.transferringBar.setVisibility(View.GONE);
        owner.transferButton.setVisibility(View.VISIBLE);
        owner.setCancelable(true);
    }
}
