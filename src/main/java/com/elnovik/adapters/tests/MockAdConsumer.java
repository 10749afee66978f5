/*
 * A minimal ad consumer for tests. It wraps each consumed ad in an item numbered by arrival order.
 * On recycling, it drops the items whose ads report themselves recyclable.
 */
package com.elnovik.adapters.tests;

import com.elnovik.adapters.NativeAd;
import com.elnovik.adapters.NativeAdItem;
import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.viewadapters.AdConsumer;

import java.util.ArrayList;
import java.util.List;

public class MockAdConsumer implements AdConsumer {
    NativeAdsManager manager ;
    public List<NativeAdItem> ads ;

    MockAdConsumer(NativeAdsManager manager) {
        this.manager = manager ;
        ads = new ArrayList<>() ;
    }

    @Override
    public void consumeAd(NativeAd ad) {
        // The current list size becomes the item's position, so the first ad gets 0, the second 1.
        NativeAdItem item = new NativeAdItem(manager , ads.size()) ;
        item.assignAd(ad) ;
        ads.add(item) ;
    }

    /**
     * Always false, because adsNeededLeft returns 0.
     */
    @Override
    public boolean needsMoreAds() {
        return adsNeededLeft() > 0 ;
    }

    @Override
    public void recycleAds() {
        // Removing an item shifts later items left, so the index steps back to avoid skipping the
        // next one. Every item must have an assigned ad.
        for(int i = 0 ; i < ads.size() ; i++) {
            NativeAdItem adItem = ads.get(i) ;
            if(adItem.getAssignedAd().recyclable()) {
                adItem.recycle();
                ads.remove(adItem) ;
                i-- ;
            }
        }
    }

    @Override
    public int adsNeededLeft() {
        return 0 ;
    }

    @Override
    public int adsNeededLeftLimited() {
        return 0 ;
    }

    @Override
    public List<NativeAdItem> getAds() {
        return ads ;
    }

    @Override
    public void onDestroy() {

    }
}
