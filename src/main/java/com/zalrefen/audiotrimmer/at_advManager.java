/*
 * Keeps the ad objects and a context in static fields shared by all callers, and drives the footer
 * banner: loadFooterBanner requests an ad into voAdv_FooterBanner, and onResumeFooterBannerView
 * shows or hides StartRecorder.mBannerView by HomeActivity.premiumUser() and by whether an ad has
 * loaded.
 */
package com.zalrefen.audiotrimmer;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class at_advManager {

  public static String TESTDEVICE= "";
  private static String TAG = "";
  public static Context mContext;

  public static InterstitialAd voAdv_Interstitial;
  public static AdView voAdv_FooterBanner;
  public static AdView voAdv_ResultBanner;
  public static RewardedVideoAd voAdv_RewardedVideo;


  /**
   * Only stores the context in the static mContext, so each new instance replaces the context
   * every static user sees.
   */
  at_advManager(Context c)
  {
    mContext = c;

  }

  public static void loadFooterBanner() {
    AdRequest adRequest = new AdRequest.Builder()
            .build();
    // voAdv_FooterBanner must be assigned before this call; the request is a plain default one.
    voAdv_FooterBanner.loadAd(adRequest);
  }

  // Shows the footer banner unless the user is premium
  public static void onResumeFooterBannerView() {



    if (!HomeActivity.premiumUser()) {
      // resume the banner and show it once an ad is loaded
      if (voAdv_FooterBanner != null) {
        voAdv_FooterBanner.resume();
        // Replaced on each resume; on a load it shows the view and sets isAdLoaded, which the
        // check below reads on later resumes.
        voAdv_FooterBanner.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            super.onAdLoaded();
            if (StartRecorder.mBannerView!= null) {
              StartRecorder.mBannerView.setVisibility(View.VISIBLE);
              StartRecorder.isAdLoaded=true;
            }
          }
        });

        // Shows an ad loaded earlier at once, since the listener above only reacts to a new load.
        if (StartRecorder.isAdLoaded)
          StartRecorder.mBannerView.setVisibility(View.VISIBLE);
      }
    } else
      StartRecorder.mBannerView.setVisibility(View.GONE);

  }


  public void onPause() {

  }

  public void onDestroy() {

  }




}
