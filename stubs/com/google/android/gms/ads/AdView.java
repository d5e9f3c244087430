/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView), which this
 * project can't have: a plain View that a layout can hold. No ad service is reached, so loadAd
 * never delivers an ad and the listener's onAdLoaded never fires.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    /**
     * Drops the listener; the real AdView keeps and calls it.
     */
    public void setAdListener(AdListener listener) {
    }
}
