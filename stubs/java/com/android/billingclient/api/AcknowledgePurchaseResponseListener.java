/*
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener of the Play
 * Billing library: the served versions (4.0.0 and later) lack Purchase.getSku(), which the app
 * calls. Written from the app's call sites.
 */
package com.android.billingclient.api;

/**
 * Receives the answer of an acknowledgement. Called on the main thread.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
