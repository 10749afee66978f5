/*
 * Returns a fresh, unconfigured ad request builder on every call.
 */
package com.elnovik.utilities;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class DFPUtility {

	public static PublisherAdRequest.Builder configureRequest() {
		return new PublisherAdRequest.Builder();
	}
}
