/*
 * Stand-in for com.android.billingclient.api.BillingFlowParams of the Play Billing library: the
 * served versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from the
 * app's call sites; holds only what they use.
 */
package com.android.billingclient.api;

/**
 * The product a purchase flow is launched for.
 */
public class BillingFlowParams {
    private final SkuDetails mSkuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public static class Builder {
        private SkuDetails mSkuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mSkuDetails);
        }
    }
}
