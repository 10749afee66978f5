/*
 * Declares what a holder of native ads must provide: accepting ads, listing held items, reporting
 * remaining demand, recycling and teardown.
 */
package com.elnovik.viewadapters;

import com.elnovik.adapters.NativeAd;
import com.elnovik.adapters.NativeAdItem;

import java.util.List;

public interface AdConsumer {
    void consumeAd(NativeAd ad);
    List<NativeAdItem> getAds();
    int adsNeededLeft();
    int adsNeededLeftLimited();
    boolean needsMoreAds();
    void onDestroy();
    void recycleAds();
}
