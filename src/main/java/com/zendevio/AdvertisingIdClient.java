package com.zendevio;

import android.content.Context;

/**
 * The Google Play services advertising id; throws when Play services can't give it (and on the main thread).
 */
class AdvertisingIdClient {

    static final class AdInfo {
        private final String mAdvertisingId;

        AdInfo(String advertisingId) {
            mAdvertisingId = advertisingId;
        }

        String getId() {
            return mAdvertisingId;
        }
    }

    static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        return new AdInfo(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
    }
}
