// Stand-in for the Flurry Ads SDK (not served by any registry): an interstitial with no network behind it. fetchAd()
// reports onFetched (onError when no ad space is given), displayAd() reports onDisplay then onClose, on the main thread.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class FlurryAdInterstitial {

    private static final String TAG = "FlurryAdInterstitial";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adSpace;
    private FlurryAdInterstitialListener listener;
    private boolean ready;

    public FlurryAdInterstitial(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adSpace)) {
                    listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, 0);
                } else {
                    ready = true;
                    listener.onFetched(FlurryAdInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * displayAd puts nothing on screen and only writes a log line before the callbacks, whereas
     * the Flurry SDK's interstitial shows a full-screen ad.
     */
    public void displayAd() {
        ready = false;
        Log.i(TAG, "interstitial shown for ad space " + adSpace);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisplay(FlurryAdInterstitial.this);
                    listener.onClose(FlurryAdInterstitial.this);
                }
            }
        });
    }

    public void destroy() {
        ready = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
