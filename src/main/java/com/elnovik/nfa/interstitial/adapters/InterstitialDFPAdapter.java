/*
 * Wraps a Google publisher interstitial for DFPInterstitialManager. Unlike the config-driven
 * adapters, it builds its own Network describing the DFP unit, and it forwards only load success
 * and failure to the loader. Requests are built by DFPUtility.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.DFPUtility;
import com.elnovik.utilities.SharedPreference;

public class InterstitialDFPAdapter extends InterstitialItem<PublisherInterstitialAd> {
    public InterstitialDFPAdapter(Context con, InterstitialLoader loader) {
        super(loader);
        ad = new PublisherInterstitialAd(con);
        // A stored unit ID overrides the application default; TextUtils.isEmpty treats both null
        // and empty as missing.
        String unitID = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
        if(TextUtils.isEmpty(unitID)) {
            unitID = ElnoVikApplication.getDFPInterstitialUnitID();
        }
        mNetwork = new Network();
        mNetwork.setNetworkName("DFP");
        mNetwork.setAdUnit(unitID);
        mNetwork.setCapLimit(new CapLimit(1,1));
        // The loader-only superclass constructor leaves mNetworkCapLimiter null, so it is created
        // here from the built network. canShowAd dereferences it.
        mNetworkCapLimiter = new CapLimiter(mNetwork);
        ad.setAdUnitId(unitID);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mLoader.onAdRequestLoaded(InterstitialDFPAdapter.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                mLoader.onAdRequestFailed(InterstitialDFPAdapter.this);
            }
        });
    }

    @Override
    public void requestAd() {
        ad.loadAd(DFPUtility.configureRequest().build());
    }

    @Override
    public void showAd() {
        // Shows only a loaded ad, then counts it against the DFP network cap.
        if (ad != null && ad.isLoaded()) {
            ad.show();
            mNetworkCapLimiter.recordImpression();
        }
    }

    @Override
    public void destroy() {
        // Only detaches the listener; the ad and loader references stay set.
        if(ad != null) {
            ad.setAdListener(null);
        }
    }

    @Override
    public void stop() {

    }

    @Override
    public void start() {

    }
}
