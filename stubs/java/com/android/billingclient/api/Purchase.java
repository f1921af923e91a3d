/*
 * Stand-in for com.android.billingclient.api.Purchase of the Play Billing library: the served
 * versions (4.0.0 and later) lack getSku(), which the app calls. Written from the app's call sites;
 * holds only what they use, plus the constructor a test uses to make one.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * An owned in-app product. The stand-in store owns none: only a test makes purchases, with the
 * constructor below and {@link BillingClient#addTestPurchase(Purchase)}.
 */
public class Purchase {
    private final String mSku;
    private final String mPurchaseToken;
    private volatile boolean mAcknowledged;

    /**
     * For tests only: a purchase of the given product, identified by the token.
     */
    public Purchase(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    /**
     * True once {@link BillingClient#acknowledgePurchase} was called with this purchase's token.
     */
    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    void setAcknowledged() {
        mAcknowledged = true;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + mSku + ", purchaseToken=" + mPurchaseToken
                + ", acknowledged=" + mAcknowledged + "}";
    }

    /**
     * The answer of {@link BillingClient#queryPurchases(String)}.
     */
    public static class PurchasesResult {
        private final BillingResult mBillingResult;
        private final List<Purchase> mPurchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            mBillingResult = billingResult;
            mPurchasesList = purchasesList != null
                    ? Collections.unmodifiableList(purchasesList) : null;
        }

        public BillingResult getBillingResult() {
            return mBillingResult;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
