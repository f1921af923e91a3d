/*
 * Stand-in for com.android.billingclient.api.BillingClientStateListener of the Play Billing
 * library: the served versions (4.0.0 and later) lack Purchase.getSku(), which the app calls.
 * Written from the app's call sites.
 */
package com.android.billingclient.api;

/**
 * Receives the end of the connection setup and later disconnects. Called on the main thread.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
