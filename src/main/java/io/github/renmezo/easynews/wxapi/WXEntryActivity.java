/*
 * Receives WeChat's login result. The SDK hands the launching intent to onResp, which either shows
 * a failure message and closes the screen or passes the authorization code to WeChatLogin.login.
 * The WXLoginCallback built there carries this activity and both status views, so WXLoginCallback
 * and LoginSyncCallback update the same screen and end it through finishAfterDelay.
 */
package io.github.renmezo.easynews.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    /**
     * Closes the activity about one second after the call. The interval equals the total, so
     * onTick does nothing and only onFinish matters. It is package-private so the login callbacks
     * can end the screen.
     */
    final void finishAfterDelay() {
        CountDownTimer timer = new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                finish();
            }
        };

        timer.start();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        UiUtils.applyFullScreen(this);
        setContentView(R.layout.activity_wx_entry);
        String WX_APP_ID = "YOUR_WECHAT_APP_ID";
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        // Dispatches the incoming intent to this handler's onReq or onResp.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery when the activity is reused
        // rather than recreated.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        LinearLayout layout = findViewById(R.id.processing);
        TextView view = findViewById(R.id.status);

        // Only login (SENDAUTH) responses are handled; any other response type leaves the screen
        // as it is.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // 登录回调
            switch (baseResp.errCode) {
                // default shares the failure branch, so every code except ERR_OK, not just cancel
                // and denial, shows the failure text and closes the screen.
                default:
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    layout.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                    view.setText(getString(R.string.wx_login_fail));
                    finishAfterDelay();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                    String code = authResp.code;
                    WeChatLogin.login(this, code, new WXLoginCallback(this, layout, view));
                    break;
            }
        }
    }
}
