package io.github.renmezo.easynews.utils.google_inapp_billing_utils;

/**
 * Exception thrown when trying to perform an asynchronous operation while another is
 * already in progress.
 */
public class IabHelper$IabAsyncInProgressException extends Exception {

}
