/*
 * Answers connectivity questions from the system's active network. Both checks need a connected
 * active network, and isUsingWifi also needs it to be Wi-Fi, so mobile data gives false there.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnovik.extras.ElnoVikApplication;

public class NetworkUtil {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isUsingWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** A null context (AutoRetryInterceptor's no-arg constructor) falls back to the application. */
    private static NetworkInfo getActiveNetwork(Context context) {
        Context ctx = context != null ? context : ElnoVikApplication.getinstance();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, which both callers treat as offline.
        return cm.getActiveNetworkInfo();
    }
}
