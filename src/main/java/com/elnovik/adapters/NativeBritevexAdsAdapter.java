package com.elnovik.adapters;

import android.app.Activity;

import com.elnovik.nfa.Network;

/**
 * Adapter which looks for the key, gets the ads through the manager's (non direct-sell) helper and binds
 */
public class NativeBritevexAdsAdapter extends NativeBritevexBaseAdsAdapter {

	public NativeBritevexAdsAdapter() {
		super();
	}

	public NativeBritevexAdsAdapter(Network network) {
		super(network);
	}

	@Override
	protected BritevexHelper getBritevexHelper(Activity activity, String key) {
		return NativeAdsManager.getInstance(activity).getBritevexHelper(key);
	}

	@Override
	protected String getFlurryName() {
		return "Britevex";
	}
}
