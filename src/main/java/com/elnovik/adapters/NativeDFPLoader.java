package com.elnovik.adapters;

import android.content.Context;
import android.view.View;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.DFPUtility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Loads a native ad from the DFP native unit; the DFP line items mediate through the custom events
 * of this package, which put a {@link NativeAdCarrier} into the ad view.
 */
public class NativeDFPLoader implements NativeAdLoader {
    private final PublisherAdView adView;

    public NativeDFPLoader(Context context) {
        adView = new PublisherAdView(context);
        adView.setAdUnitId(ElnoVikApplication.getDFPNativeUnitID());
        adView.setAdSizes(new AdSize(320, 300));
        adView.setManualImpressionsEnabled(true);
    }

    @Override
    public void loadAd(AdListener listener) {
        adView.setAdListener(listener);
        adView.loadAd(DFPUtility.configureRequest().build());
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void recordManualImpression() {
        adView.recordManualImpression();
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        return false;
    }

    @Override
    public void destroy() {
        adView.destroy();
    }

    @Override
    public Network getNetwork() {
        return null;
    }
}
