/*
 * Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest): an empty request,
 * made by Builder().build(), that the stand-in AdView never sends anywhere.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
