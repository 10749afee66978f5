package com.elnovik.adapters;

import android.app.Activity;

import com.elnovik.nfa.Network;

/**
 * Adapter which looks for the key, gets the adsthrough from the manager and binds
 */
public class NativeBritevexDSAdsAdapter extends NativeBritevexBaseAdsAdapter {

	public NativeBritevexDSAdsAdapter() {
		super();
	}

	public NativeBritevexDSAdsAdapter(Network network) {
		super(network);
	}

	/**
	 * Takes the direct-sell helper for this key from the shared NativeAdsManager instead of
	 * building one per request.
	 */
	@Override
	protected BritevexHelper getBritevexHelper(Activity activity, String key) {
		return NativeAdsManager.getInstance(activity).getBritevexDSHelper(key);
	}

	@Override
	protected String getFlurryName() {
		return "Britevex DS";
	}
}
