/*
 * Completes the WeChat login screen after the account fetch that WXLoginCallback starts. Both
 * outcomes hide the progress layout, show the status text with a success or failure string, and
 * close the activity after a delay. The views and activity come from the wrapped callback's
 * package-private fields.
 */
package io.github.renmezo.easynews.wxapi;

import android.view.View;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.AccountCallback;

class LoginSyncCallback implements AccountCallback {

    private final WXLoginCallback loginCallback;

    LoginSyncCallback(WXLoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }


    @Override
    public void onComplete() {
        loginCallback.layout.setVisibility(View.GONE);
        loginCallback.view.setVisibility(View.VISIBLE);
        loginCallback.view.setText(loginCallback.activity.getString(R.string.wx_login_suc));


        loginCallback.activity.finishAfterDelay();
    }

    @Override
    public void onError(String errorMessage) {
        // errorMessage is not displayed; the user sees only the generic failure string.
        loginCallback.layout.setVisibility(View.GONE);
        loginCallback.view.setVisibility(View.VISIBLE);
        loginCallback.view.setText(loginCallback.activity.getString(R.string.wx_login_fail));


        loginCallback.activity.finishAfterDelay();
    }
}
