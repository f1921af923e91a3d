/*
 * Stand-in for com.android.billingclient.api.SkuDetailsParams of the Play Billing library: the
 * served versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from the
 * app's call sites; holds only what they use.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The products and product type a details query asks for.
 */
public class SkuDetailsParams {
    private final List<String> mSkusList;
    private final String mSkuType;

    private SkuDetailsParams(List<String> skusList, String skuType) {
        mSkusList = Collections.unmodifiableList(new ArrayList<>(skusList));
        mSkuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return mSkusList;
    }

    public String getSkuType() {
        return mSkuType;
    }

    public static class Builder {
        private List<String> mSkusList = new ArrayList<>();
        private String mSkuType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            mSkusList = skusList != null ? new ArrayList<>(skusList) : new ArrayList<>();
            return this;
        }

        public Builder setType(String type) {
            mSkuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkusList, mSkuType);
        }
    }
}
