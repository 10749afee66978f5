/*
 * Supplies device values for the ad URL: the Wi-Fi MAC address and the default locale's language.
 * It is a process-wide singleton, so the context from the first getInstance call is kept and the
 * contexts passed to later calls are ignored.
 */
package com.zendevio;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

class RequestParametersProvider {

    private static final String TAG = RequestParametersProvider.class.getSimpleName();

    private Context mContext;

    private static RequestParametersProvider sProvider;

    private RequestParametersProvider(Context context) {
        mContext = context;
    }

    public static RequestParametersProvider getInstance(Context context) {
        if (sProvider == null) {
            sProvider = new RequestParametersProvider(context);
        }

        return sProvider;
    }

    /**
     * Returns null when there is no context or no Wi-Fi service, or when reading connection info
     * is refused for lack of the Wi-Fi state permission.
     */
    public String getMacAddress() {
        if (mContext == null) {
            ZenitLog.out(TAG, "Can't detect mac address when context is null");
            return null;
        }
        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (manager == null) {
            return null;
        }

        WifiInfo info = null;
        String address = null;
        try {
            info = manager.getConnectionInfo();
        } catch (SecurityException e) {
            ZenitLog.out(TAG, "Warning: absent ACCESS_WIFI_STATE permission");
        }
        if (info != null) {
            address = info.getMacAddress();
        }
        return address;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
