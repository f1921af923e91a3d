/*
 * Stand-in for com.android.billingclient.api.SkuDetails of the Play Billing library: the served
 * versions (4.0.0 and later) lack Purchase.getSku(), which the app calls. Written from the app's
 * call sites; holds only what they use. The stand-in store lists no products, so none is ever made.
 */
package com.android.billingclient.api;

/**
 * A product on sale, with its store texts and formatted price.
 */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    SkuDetails(String sku, String type, String title, String description, String price) {
        mSku = sku;
        mType = type;
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * {@link BillingClient.SkuType#INAPP} or "subs".
     */
    public String getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails{sku=" + mSku + ", type=" + mType + ", price=" + mPrice + "}";
    }
}
