/*
 * A fake ad that shows a fixed 100 by 100 text view. It loads at once and becomes non-recyclable
 * after an impression.
 */
package com.elnovik.adapters.tests;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.adapters.NativeAd;

public class NativeAdTest extends NativeAd {
    TextView adView ;

    public NativeAdTest(Context ctx) {
        super(ctx);
        init(ctx) ;
    }

    protected void init(Context ctx) {
        adView = new TextView(ctx) ;
        adView.setLayoutParams(new ViewGroup.LayoutParams(100,100));
        adView.setText("Dummy dummy ad") ;
    }

    @Override
    public void loadAd() {
        // Marks the ad loaded and notifies its listener synchronously, before loadAd returns.
        isLoaded = true ;
        notifyListener();
    }


    @Override
    public void recordImpression(int position) {
        // no need to really record impression  .
        impressionRecorded = true ;
        // Once shown, the ad is left in place by MockAdConsumer.recycleAds.
        recyclable = false ;
    }

    @Override
    public View getAdView() {
        return adView;
    }
}
