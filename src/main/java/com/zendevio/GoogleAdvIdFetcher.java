/*
 * Looks up the advertising ID off the calling thread and reports it to the listener, if one was
 * given, once per run.
 */
package com.zendevio;

import android.content.Context;

class GoogleAdvIdFetcher implements Runnable {
    private static final String TAG = GoogleAdvIdFetcher.class.getSimpleName();

    private final Context mContext;
    private String mAdvertisingId;
    private Listener mListener;

    public interface Listener {
        void onComplete(String advertisingId);
    }

    public GoogleAdvIdFetcher(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    public void run() {

        // Reset on each run so that any failure, caught below as a general Exception, reports an
        // empty string rather than a stale or null ID.
        mAdvertisingId = "";

        try {
            AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            mAdvertisingId = adInfo.getId();
        } catch (Exception e) {
            ZenitLog.out(TAG, "Exception: " + e.getMessage());
        }

        if (mListener != null) {
            mListener.onComplete(mAdvertisingId);
        }
    }
}
