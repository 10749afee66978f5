// Stand-in for the Flurry Analytics SDK (not served by any registry): events go to the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + context.getPackageName() + " with key " + apiKey);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }
}
