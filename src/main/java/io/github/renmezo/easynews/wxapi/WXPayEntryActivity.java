/*
 * Shows the outcome of a WeChat payment. onResp handles only pay responses and loads the pending
 * purchase from PurchaseRepository. On success it sets account flags by product type and passes
 * the purchase to PaymentService before showing the result; on failure or cancel it only records
 * the status. Each of the three handled codes clears the stored purchase, then renders
 * paymentStatus and purchaseInfo through showPaymentResult, which needs both set first.
 */
package io.github.renmezo.easynews.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.preferences.NetworkUtils;
import io.github.renmezo.easynews.preferences.PurchaseRepository;
import io.github.renmezo.easynews.user.UserProfile;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    private PurchaseInfo purchaseInfo;

    /**
     * Localized status text chosen in onResp. showPaymentResult compares it with the success
     * string, so it must be set before that call.
     */
    private String paymentStatus;

    /**
     * Passes the loaded purchase and the current session id to PaymentService.submit; it is called
     * only on ERR_OK.
     */
    private void submitPayment() {
        PaymentService.submit(this,

                purchaseInfo,

                NetworkUtils.getSessionId(this));
    }

    /**
     * Fills the result views from paymentStatus and purchaseInfo. The stored cents are divided by
     * 100 as a double, so a price of 1990 shows as ¥19.9 and 100 shows as ¥1.0.
     */
    private void showPaymentResult() {


        ((TextView) findViewById(R.id.payment_status)).setText(paymentStatus);

        ((TextView) findViewById(R.id.product_name)).setText(purchaseInfo.getProductName());
        // price is stored in cents
        ((TextView) findViewById(R.id.price)).setText("¥" + String.valueOf(purchaseInfo.getPrice() * 1.0 / 100));

        UserProfile userInfo = NetworkUtils.getAccount(this);
        // The receipt hint with the account email appears only after a success, and only when the
        // email does not start with wechat@.
        if (paymentStatus.equals(getString(R.string.success))
                && !userInfo.getEmail().startsWith("wechat@")) {
            TextView view = (TextView) findViewById(R.id.receipt_hint);

            view.setVisibility(View.VISIBLE);


            view.setText(getString(R.string.receipt_hint, userInfo.getEmail()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        UiUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        UiUtils.applyFullScreen(this);
        setContentView(R.layout.activity_wx_pay_entry);
        String WX_APP_ID = "YOUR_WECHAT_APP_ID";
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        wxApi.handleIntent(getIntent(), this);


        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.wechat_pay));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("WXPayEntryActivity", "onPayFinish, errCode = " + baseResp.errCode);

        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Loaded before the switch, so all three handled branches render the stored purchase.
            purchaseInfo = PurchaseRepository.load(this);
            // Only ERR_OK, ERR_COMM and ERR_USER_CANCEL are handled. Any other code matches no
            // case, so the stored purchase is kept and no result is shown.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:


                    // Product types 1 to 6 set the fourth flag, 9 to 11 set the third, and 7, 8 or
                    // any other type set neither.
                    if (purchaseInfo.getProductType() >= 1
                            && purchaseInfo.getProductType() <= 6) {
                        NetworkUtils.setFourthFlag(this, true);
                    }


                    if (purchaseInfo.getProductType() == 9
                            || purchaseInfo.getProductType() == 10
                            || purchaseInfo.getProductType() == 11) {
                        NetworkUtils.setThirdFlag(this, true);
                    }


                    submitPayment();


                    paymentStatus = getString(R.string.success);


                    PurchaseRepository.clear(this);


                    showPaymentResult();

                    break;
                case BaseResp.ErrCode.ERR_COMM:



                    paymentStatus = getString(R.string.fail);


                    PurchaseRepository.clear(this);


                    showPaymentResult();

                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:



                    paymentStatus = getString(R.string.canceled);


                    PurchaseRepository.clear(this);


                    showPaymentResult();
                    break;
            }
        }
    }
}
