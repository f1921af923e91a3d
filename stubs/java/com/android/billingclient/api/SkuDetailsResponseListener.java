/*
 * Stand-in for com.android.billingclient.api.SkuDetailsResponseListener of the Play Billing
 * library: the served versions (4.0.0 and later) lack Purchase.getSku(), which the app calls.
 * Written from the app's call sites.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the answer of a product details query. Called on the main thread.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
