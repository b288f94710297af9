package io.github.renmezo.easynews.utils.google_inapp_billing_utils;

import io.github.renmezo.easynews.utils.inapp_billing_utils.IabResult;

/**
 * Carries the result of a failed in-app billing operation.
 */
public class IabException extends Exception {
    IabResult mResult;
}
