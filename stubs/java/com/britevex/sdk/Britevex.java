// Stand-in for the Britevex native-ad SDK (only one file of it is in the project and no
// registry serves it). It serves plain ads made from its own fields, with no network: a fetch queues ADS_PER_FETCH
// creatives and reports newAdsToShow on the main thread (noAdsToShow when there is no placement key), as the real SDK
// does; putCreativeIntoAdView gives each feed position its own creative and fetches more when the queue runs low.
package com.britevex.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Britevex {

    private static final int ADS_PER_FETCH = 3;
    private static final int[] THUMBNAIL_COLORS = {Color.rgb(0x3F, 0x51, 0xB5), Color.rgb(0x00, 0x96, 0x88),
            Color.rgb(0xFF, 0x98, 0x00)};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementKey;
    private final String advertiser;
    private final LinkedList<Creative> availableCreatives = new LinkedList<Creative>();
    private final Map<Integer, Creative> creativesBySlot = new HashMap<Integer, Creative>();
    private OnStatusChangeListener onStatusChangeListener;
    private boolean fetching;
    private int creativesMade;

    public Britevex(Context context, String placementKey, boolean directSell) {
        this.placementKey = placementKey;
        advertiser = directSell ? "Promoted (direct sell)" : "Promoted by Britevex";
        fetchAds();
    }

    public void setOnStatusChangeListener(OnStatusChangeListener onStatusChangeListener) {
        this.onStatusChangeListener = onStatusChangeListener;
    }

    public int getNumberOfAdsReadyToShow() {
        return availableCreatives.size();
    }

    public void fetchAdsIfReadyForMore() {
        if (availableCreatives.size() <= 1) {
            fetchAds();
        }
    }

    public void putCreativeIntoAdView(BasicAdView adView, int feedPosition) {
        Creative creative = creativesBySlot.get(feedPosition);
        if (creative == null) {
            creative = availableCreatives.poll();
            if (creative == null) {
                fetchAds();
                return;
            }
            creativesBySlot.put(feedPosition, creative);
            fetchAdsIfReadyForMore();
        }
        adView.showCreative(creative.title, creative.description, advertiser, new ColorDrawable(creative.thumbnailColor));
    }

    private void fetchAds() {
        if (fetching) {
            return;
        }
        fetching = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetching = false;
                if (TextUtils.isEmpty(placementKey)) {
                    if (onStatusChangeListener != null) {
                        onStatusChangeListener.noAdsToShow();
                    }
                    return;
                }
                for (int i = 0; i < ADS_PER_FETCH; i++) {
                    int n = ++creativesMade;
                    availableCreatives.add(new Creative("Sponsored story " + n,
                            "Britevex ad " + n + " for placement " + placementKey,
                            THUMBNAIL_COLORS[n % THUMBNAIL_COLORS.length]));
                }
                if (onStatusChangeListener != null) {
                    onStatusChangeListener.newAdsToShow();
                }
            }
        });
    }

    private static class Creative {
        final String title;
        final String description;
        final int thumbnailColor;

        Creative(String title, String description, int thumbnailColor) {
            this.title = title;
            this.description = description;
            this.thumbnailColor = thumbnailColor;
        }
    }

    public interface OnStatusChangeListener {
        void newAdsToShow();

        void noAdsToShow();
    }
}
