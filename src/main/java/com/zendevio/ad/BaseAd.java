/*
 * Base ad model that keeps impression strings keyed by an int state; subclasses supply their ad
 * type.
 */
package com.zendevio.ad;

import android.util.SparseArray;

public abstract class BaseAd {
	
	protected SparseArray<String> mImpressions = new SparseArray<String>();
	
	/**
	 * A repeated state replaces its earlier string.
	 */
	public void addImpression(int state, String impr) {
		mImpressions.put(state, impr);
	}

	public SparseArray<String> getImpressions() {
		return mImpressions;
	}

	public abstract int getType();
	public String getClickUrl() {
		return null;
	}
	public void destroy() {
		mImpressions.clear();
	}
}
