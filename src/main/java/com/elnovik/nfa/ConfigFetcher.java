/*
 * Downloads the ad-network configuration for an ad unit and hands it to a listener. Each fetch
 * builds a URL from the ad unit, the Android SDK level and the device type, then sends it
 * asynchronously with OkHttp. The reply body is parsed with Gson into an NFAResponse. Every
 * Network is stamped with the ad unit used and the list is sorted by priority. The result is
 * posted to the main thread. Request failures, JSON syntax errors and empty or missing network
 * lists call listener.onError instead.
 */
package com.elnovik.nfa;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ConfigFetcher {
    /**
     * The host comes from the system property named by ElnoVikApplication.HOST_PROPERTY when that
     * property is set. The three placeholders take the ad unit, SDK level and device type in that
     * order. For example, unit U, SDK 23 and a phone give host + v1U/android/23/phone.
     */
    private String URL_FMT = System.getProperty(ElnoVikApplication.HOST_PROPERTY, "https://ads.adconfig.example/") + "v1%1s/android/%2s/%3s";

    private Context mCon;

    public ConfigFetcher(Context context) {
        mCon = context;
    }

    public void fetchInterstitialConfig(final onConfigFetchedListener listener) {
        // A cached ad unit under this preference key wins. An empty or absent value falls back to
        // the application's DFP interstitial unit.
        String cachedAdUnit = SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", "");
        if (TextUtils.isEmpty(cachedAdUnit)) {
            cachedAdUnit = ElnoVikApplication.getDFPInterstitialUnitID();
        }
        final String adUnit = cachedAdUnit;
        final String osVersion = getSystemVersion();
        final String device = getDeviceType();

        String url = String.format(URL_FMT, adUnit, osVersion, device);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once, and both callbacks run on an OkHttp background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // onError runs directly on that background thread and is not posted the way
                // onFetched is. Listeners must switch threads before touching views here.
                listener.onError();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Gson gson = new Gson();
                    // Reads the whole body whatever the status code. A body that is not valid JSON
                    // ends in the catch below.
                    final String body = response.body().string();
                    final NFAResponse nfaResponse = gson.fromJson(body, NFAResponse.class);
                    if (nfaResponse == null || nfaResponse.getNetworks() == null
                            || nfaResponse.getNetworks().isEmpty()) {
                        listener.onError();
                        return;
                    }

                    List<Network> networksList = nfaResponse.getNetworks();
                    for (Network n : networksList) {
                        // Tags each network with the requested ad unit, which CapLimiter(Network)
                        // uses in its preference key.
                        n.setAdUnit(adUnit);
                    }

                    // Sorts the response's own list in place by Network.compareTo, lowest priority
                    // number first.
                    Collections.sort(nfaResponse.getNetworks());

                    // Delivers the result on the main looper so the listener can update the UI.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetched(nfaResponse);
                        }
                    });


                } catch (JsonSyntaxException e) {
                    listener.onError();
                }
            }
        });
}

    public void fetchNativeConfig(final onConfigFetchedListener listener) {
        // Follows the interstitial flow, but always uses the native unit id and has no cached
        // override.
        final String adUnit = ElnoVikApplication.getDFPNativeUnitID();
        final String osVersion = getSystemVersion();
        final String device = getDeviceType();

        String url = String.format(URL_FMT, adUnit, osVersion, device);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                listener.onError();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    Gson gson = new Gson();
                    final String body = response.body().string();
                    final NFAResponse nfaResponse = gson.fromJson(body, NFAResponse.class);
                    if (nfaResponse == null || nfaResponse.getNetworks() == null
                            || nfaResponse.getNetworks().isEmpty()) {
                        listener.onError();
                        return;
                    }

                    if (nfaResponse == null || nfaResponse.getNetworks() == null
                            || nfaResponse.getNetworks().isEmpty()) {
                        listener.onError();
                        return;
                    }

                    List<Network> networksList = nfaResponse.getNetworks();
                    for (Network n : networksList) {
                        n.setAdUnit(adUnit);
                    }

                    Collections.sort(nfaResponse.getNetworks());

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetched(nfaResponse);
                        }
                    });


                } catch (JsonSyntaxException e) {
                    listener.onError();
                }
            }
        });
    }

    private String getSystemVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private String getDeviceType() {
        // Reads the isTablet boolean resource, so the result follows whichever value the device's
        // configuration selects.
        boolean isTablet = mCon.getResources().getBoolean(R.bool.isTablet);
        return isTablet ? "tablet" : "phone";
    }

    /**
     * Receives either the sorted response on the main thread or an error signal.
     */
    public interface onConfigFetchedListener {
        void onFetched(NFAResponse config);

        void onError();
    }
}
