/*
 * Stand-in for the ads SDK's ad request (com.google.android.gms.ads.AdRequest): the ad service is
 * not rebuilt here; a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
