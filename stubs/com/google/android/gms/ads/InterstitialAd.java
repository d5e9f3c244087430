/*
 * Stand-in for the ad service's full-screen ad (com.google.android.gms.ads.InterstitialAd). The
 * app only declares a field of this type and never makes or shows one.
 */
package com.google.android.gms.ads;

public class InterstitialAd {
}
