// Stand-in for the Flurry Ads SDK (not served by any registry): the kinds of error an interstitial reports.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH, RENDER, CLICK
}
