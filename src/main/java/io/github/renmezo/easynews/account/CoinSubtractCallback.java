/*
 * Counterpart of CoinAddCallback for withdrawals. Once the server confirms, the amount is added to
 * the local wallet and removed from CoinTransferDialog's cloud balance, the profile is saved and
 * the header refreshed, and then the transfer button returns.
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

class CoinSubtractCallback implements ResultCallback {
    final CoinTransferDialog owner;
    final int amount;

    CoinSubtractCallback(CoinTransferDialog owner, int amount) {
        this.owner = owner;
        this.amount = amount;
    }

    @Override
    public void onResult(String result) {
        // Moves the amount from the cloud account to the local wallet
        CoinUtils.addCoins(amount);
        owner.localWalletText.setText(String.valueOf(CoinUtils.getCoins()));
        // Example: local 50, cloud 20 and amount 10 give local 60 and cloud 10. The local balance
        // shown is re-read from CoinUtils rather than computed here.
        owner.cloudCoins -= amount;
        owner.cloudWalletText.setText(String.valueOf(owner.cloudCoins));
        owner.profile.setCoins(owner.cloudCoins);
        NetworkUtils.setAccount(owner.context, owner.profile);
        NavHeaderHelper.showUserInfo((MainActivity) owner.getActivity());
        owner.transferringBar.setVisibility(View.GONE);
        owner.transferButton.setVisibility(View.VISIBLE);
        owner.setCancelable(true);
    }

    /**
     * On failure no balance changes. The spinner is hidden and the transfer button shown again so
     * the user can retry.
     */
    @Override
    public void onError(String errorMsg) {
        UiUtils.showToast(errorMsg, Toast.LENGTH_SHORT);
        owner.transferringBar.setVisibility(View.GONE);
        owner.transferButton.setVisibility(View.VISIBLE);
        owner.setCancelable(true);
    }
}
