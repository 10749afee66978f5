/*
 * Contract behind NativeAd: loading with an AdListener, the ad view, manual impressions, cap
 * checks, cleanup and the network.
 */
package com.elnovik.adapters;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.elnovik.nfa.Network;

public interface NativeAdLoader {

	public void loadAd(AdListener listener);

	public View getAdView();

	public void recordManualImpression();

	public boolean hasReachedNetworkCapLimit();

	public void destroy();

	public Network getNetwork();

}
