/*
 * Stand-in for com.android.billingclient.api.BillingResult of the Play Billing library: the served
 * versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from the app's
 * call sites; holds only what they use.
 */
package com.android.billingclient.api;

/**
 * The response code and debug text of a billing call.
 */
public final class BillingResult {
    private final int mResponseCode;
    private final String mDebugMessage;

    BillingResult(int responseCode, String debugMessage) {
        mResponseCode = responseCode;
        mDebugMessage = debugMessage != null ? debugMessage : "";
    }

    /**
     * One of {@link BillingClient.BillingResponseCode}.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    public String getDebugMessage() {
        return mDebugMessage;
    }

    @Override
    public String toString() {
        return "BillingResult{responseCode=" + mResponseCode
                + ", debugMessage=" + mDebugMessage + "}";
    }
}
