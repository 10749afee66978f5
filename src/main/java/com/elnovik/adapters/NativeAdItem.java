package com.elnovik.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * This is a wrapper for the Native Ad view item that asks
 * the manager to recycle its ad when the item is recycled
 */
public class NativeAdItem implements Comparable<NativeAdItem> {

    private final NativeAdsManager manager;
    private final int position;
    private NativeAd ad;

    public NativeAdItem(NativeAdsManager manager, int position) {
        this.position = position;
        this.manager = manager;
    }

    /**
     * Drawing the item counts as an impression, even if no provider is resolved yet. Without an ad
     * or provider, a new placeholder is GONE so the row takes no space; a given convertView is
     * returned unchanged.
     */
    public View getView(int position, View convertView, ViewGroup parent, int perspective) {
        if (ad != null) {
            ad.recordImpression(position);

            NativeAdCarrier.RealAdViewProvider provider = ad.getProvider();
            if (provider != null) {
                return provider.getView(position, convertView, parent, perspective);
            }
        }

        if (convertView == null) {
            convertView = new View(parent.getContext());
            convertView.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int compareTo(NativeAdItem another) {
        // Orders items by ascending list position.
        return position - another.position;
    }

    public void assignAd(NativeAd ad) {
        this.ad = ad;
    }

    public NativeAd getAssignedAd() {
        return ad;
    }

    /**
     * The adapter is ready to destroy the view because
     * it was recycled by the list
     */
    public void recycle() {
        manager.recycle(this);
        ad = null;
    }

    public boolean hasRecordedImpression() {
        return ad != null && ad.isImpressionRecorded();
    }
}
