/*
 * Reward listener for CoinDialog. Each time the rewarded ad reports through next(), it adds one
 * coin and shows a short toast with the coin label plus "+1". The toast uses the context the
 * dialog captured in onAttach.
 */
package io.github.renmezo.easynews.dialog2;

import android.widget.Toast;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.ads.AdLoader;
import io.github.renmezo.easynews.api.message.CoinUtils;
import io.github.renmezo.easynews.api.message.UiUtils;

class CoinRewardCallback implements AdLoader.RewardListener {

    final CoinDialog dialog;

    CoinRewardCallback(CoinDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void next() {
        CoinUtils.addCoins(1);

        String text = UiUtils.getString2(R.string.eler_coins) + " +1";
        Toast toast = Toast
                .makeText(dialog.context, text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
