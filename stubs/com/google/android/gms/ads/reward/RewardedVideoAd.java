/*
 * Stand-in for the ad service's rewarded video (com.google.android.gms.ads.reward.RewardedVideoAd).
 * The app only declares a field of this type and never makes or shows one.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAd {
}
