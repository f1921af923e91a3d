/*
 * Stand-in for the ads SDK's initialisation status: the ad service is not rebuilt here, so no ad
 * adapter is ready.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {

    @Override
    public String toString() {
        return "InitializationStatus{no adapters}";
    }
}
