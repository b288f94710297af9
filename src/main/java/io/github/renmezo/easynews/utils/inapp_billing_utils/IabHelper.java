/*
 * The app's helper for Google Play in-app billing (version 3 of the billing service, which the
 * Play Store app serves through "com.android.vending.billing.InAppBillingService.BIND"): setup,
 * inventory queries with store prices, purchase and subscription flows started for an activity
 * result, and consuming bought coin packs. The public key (from the app's server) is the one the
 * signatures of the purchases the service reports are checked against.
 *
 * Play no longer serves version 3 of the billing service, and this build carries no client for
 * it: setup looks the service up and ends with "billing unavailable", the helper never counts as
 * set up, and every query, purchase and consume reports BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
 * to its listener. No purchase flow is started, so no activity result is ever the helper's, and
 * nothing is ever granted.
 */
package io.github.renmezo.easynews.utils.inapp_billing_utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR_BASE = -1000;

    private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(SetupListener listener) {
        checkNotDisposed();
        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        logDebug("Billing service " + (services.isEmpty() ? "not found" : "found, v3 not supported"));
        if (listener != null) {
            listener.onSetupFinished(unavailable());
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /**
     * True once the billing service is connected and set up; false here, where it never is.
     */
    public boolean isServiceAvailable() {
        return !mDisposed && mSetupDone;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (listener != null) {
            listener.onQueryInventoryFinished(unavailable(), null);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        launchSubscriptionPurchaseFlow(act, sku, "inapp", null, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
                                               int requestCode, PurchaseListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        logDebug("Purchase of " + sku + " (" + itemType + ") not started: billing unavailable");
        if (listener != null) {
            listener.onPurchaseFinished(unavailable(), null);
        }
    }

    public void consumeAsync(Purchase purchase, ConsumeListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (listener != null) {
            listener.onConsumeFinished(purchase, unavailable());
        }
    }

    /**
     * Returns whether the result belongs to a purchase flow of this helper; none is ever started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
    }

    /**
     * "code:description", e.g. "7:Item Already Owned" or "-1005:User cancelled".
     */
    public static String getResponseDesc(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] iabHelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index < iabHelperMsgs.length) return iabHelperMsgs[index];
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iabMsgs.length) {
            return code + ":Unknown";
        }
        return iabMsgs[code];
    }

    private IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Exception thrown when trying to perform an asynchronous operation while another is
     * already in progress.
     */
    public static class IabAsyncInProgressException extends Exception {

    }
}
