/*
 * Adapts a Flurry interstitial to InterstitialItem and acts as its own listener. onFetched reports
 * a load and onError a failure to the loader; display, click, close and video events are ignored.
 * showAd displays only when the SDK reports the ad ready, then counts it against the network cap.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public class InterstitialFlurryAdapter extends InterstitialItem<FlurryAdInterstitial> implements FlurryAdInterstitialListener {
    public InterstitialFlurryAdapter(Context context, InterstitialLoader loader, Network network) {
        super(loader, network);
        // mNetwork was set by the superclass constructor, so it is the network passed in here.
        ad = new FlurryAdInterstitial(context, mNetwork.getCustomFields().getPlacementID());
        ad.setListener(this);
    }

    @Override
    public void requestAd() {
        ad.fetchAd();
    }

    @Override
    public void showAd() {
        if (ad != null && ad.isReady()) {
            ad.displayAd();
            mNetworkCapLimiter.recordImpression();
        }
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.destroy();
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void start() {
    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        mLoader.onAdRequestLoaded(this);
    }

    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int i) {
        mLoader.onAdRequestFailed(this);
    }
}
