/*
 * Stand-in for com.android.billingclient.api.BillingFlowParams of the Play Billing library: the
 * served versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from the
 * app's call sites; holds only what they use.
 */
package com.android.billingclient.api;

/**
 * The product a purchase flow is launched for. The stand-in store sells nothing, so the product is
 * taken and dropped.
 */
public class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
