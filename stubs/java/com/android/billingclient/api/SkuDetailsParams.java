/*
 * Stand-in for com.android.billingclient.api.SkuDetailsParams of the Play Billing library: the
 * served versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from the
 * app's call sites; holds only what they use.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * The products and product type a details query asks for. The stand-in store knows no product, so
 * they are taken and dropped.
 */
public class SkuDetailsParams {
    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
