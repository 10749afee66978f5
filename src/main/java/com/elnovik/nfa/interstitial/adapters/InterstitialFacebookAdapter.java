/*
 * Adapts a Facebook ads SDK interstitial and acts as its own listener: onAdLoaded and onError are
 * forwarded to the loader, and other events are ignored. The placement ID comes from the network's
 * custom fields.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialFacebookAdapter extends InterstitialItem<InterstitialAd> implements InterstitialAdListener {

    public InterstitialFacebookAdapter(Context con, InterstitialLoader loader, Network network) {
        super(loader, network);
        ad = new InterstitialAd(con, network.getCustomFields().getPlacementID());
        ad.setAdListener(this);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        mLoader.onAdRequestFailed(this);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        mLoader.onAdRequestLoaded(this);
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void requestAd() {
        ad.loadAd();
    }

    @Override
    public void showAd() {
        if (ad != null && ad.isAdLoaded()) {
            ad.show();
            mNetworkCapLimiter.recordImpression();
        }
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.destroy();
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
