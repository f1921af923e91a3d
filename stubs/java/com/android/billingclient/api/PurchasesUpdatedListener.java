/*
 * Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of the Play Billing library:
 * the served versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from
 * the app's call sites.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the purchases a purchase flow completes. Called on the main thread.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
