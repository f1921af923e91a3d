/*
 * Stand-in for the ads SDK's listener (com.google.android.gms.ads.AdListener): the ad service is not
 * rebuilt here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
