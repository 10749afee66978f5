// Stand-in for Crashlytics (Fabric; not served by any registry): the app's calls write to the Android log instead of a crash-report service.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
