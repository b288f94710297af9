/*
 * Continues a WeChat login once WeChatLogin reports its outcome. On success it fetches the account
 * with the stored session id and lets LoginSyncCallback finish the screen. On error it shows the
 * failure text itself and closes the activity after a delay. Its three fields are read directly by
 * LoginSyncCallback.
 */
package io.github.renmezo.easynews.wxapi;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.user.AccountFetcher;

class WXLoginCallback implements WeChatLogin.LoginCallback {
    final WXEntryActivity activity;
    final LinearLayout layout;
    final TextView view;

    WXLoginCallback(WXEntryActivity activity, LinearLayout layout, TextView view) {
        this.activity = activity;
        this.layout = layout;
        this.view = view;
    }

    @Override
    public void suc() {
        AccountFetcher.fetchAccount(activity,

                NetworkUtils.getSessionId(activity),
                new LoginSyncCallback(this));
    }

    @Override
    public void err(String errorMessage) {
        layout.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        view.setText(activity.getString(R.string.wx_login_fail));


        activity.finishAfterDelay();
    }
}
