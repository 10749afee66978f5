/*
 * Wraps a Google Mobile Ads interstitial as an InterstitialItem, taking the placement ID from the
 * network's custom fields. The listener turns load success and failure into onAdRequestLoaded and
 * onAdRequestFailed on the loader; the other overridden events only call the superclass. showAd
 * displays only a loaded ad and counts it against this network's cap.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialAdmobAdapter extends InterstitialItem<InterstitialAd> {

    public InterstitialAdmobAdapter(final Context con, InterstitialLoader loader, Network network) {
        super(loader, network);
        ad = new InterstitialAd(con);
        ad.setAdUnitId(network.getCustomFields().getPlacementID());
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                mLoader.onAdRequestFailed(InterstitialAdmobAdapter.this);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mLoader.onAdRequestLoaded(InterstitialAdmobAdapter.this);
            }
        });
    }

    @Override
    public void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        ad.loadAd(adRequest);
    }

    @Override
    public void showAd() {
        if (ad != null && ad.isLoaded()) {
            ad.show();
            // Only an ad actually shown is counted toward the network cap held by
            // InterstitialItem.
            mNetworkCapLimiter.recordImpression();
        }
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.setAdListener(null);
            mLoader = null;
        }
        ad = null;
    }

    @Override
    public void stop() {
    }

    @Override
    public void start() {
    }
}
