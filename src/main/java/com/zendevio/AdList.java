/*
 * Holds the ads parsed from one response in server order; getAdItems returns the live backing
 * list, not a copy.
 */
package com.zendevio;

import com.zendevio.ad.BaseAd;

import java.util.ArrayList;
import java.util.List;

class AdList {
    private List<BaseAd> mAd = new ArrayList<>();

    public void addAdItem(BaseAd ad) {
        mAd.add(ad);
    }

    public List<BaseAd> getAdItems() {
        return mAd;
    }

    public int size() {
        return mAd.size();
    }

    public BaseAd get(int position) {
        return mAd.get(position);
    }
}
