/*
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseParams of the Play Billing library:
 * the served versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from
 * the app's call sites; holds only what they use.
 */
package com.android.billingclient.api;

/**
 * The token of the purchase to acknowledge.
 */
public class AcknowledgePurchaseParams {
    private final String mPurchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public static class Builder {
        private String mPurchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            if (mPurchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            return new AcknowledgePurchaseParams(mPurchaseToken);
        }
    }
}
