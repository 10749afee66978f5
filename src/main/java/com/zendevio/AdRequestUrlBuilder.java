/*
 * Assembles the ad request URL from the caller's parameters plus device values and delivers it
 * through a listener rather than a return value. getAdUrl first reads the MAC address and
 * language, then the network country, and last resolves the advertising ID, which triggers
 * buildUrlFromParameters once the ID is known. That order matters because the build step reads
 * every field set by the earlier steps. The URL is built on the calling thread when a cached ID
 * exists, or on a worker thread after the ID is fetched.
 */
package com.zendevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdRequestUrlBuilder {
    private static final String TAG = AdRequestUrlBuilder.class.getSimpleName();

    /**
     * Host and path without a scheme; the first segment becomes the host and the rest become path
     * segments.
     */
    private static final String STAGING_URL = "staging.zenit.io/api/v1/ads";
    private static final String URL = "zenit.io/api/v1/ads";

    private RequestParametersProvider mProvider;
    private Listener mListener;

    private String mAdvId;
    private String mMacAddress;
    private String mCountryCode;
    private String mLanguage;
    private AdRequestParameters mRequestParameters;
    private List<CustomRequestParameter> mCustomParams = new ArrayList<>();

    private static final String PARAM_APPKEY = "ak";
    private static final String PARAM_DEVICE_ID = "di";
    private static final String PARAM_NUMBER_OF_CREATIVE = "pp";
    private static final String PARAM_PAGE = "pg";
    private static final String PARAM_TEST_MODE = "tm";
    private static final String PARAM_MAC_ADDRESS = "ma";
    private static final String PARAM_COUNTRY_CODE = "co";
    private static final String PARAM_LANGUAGE = "la";

    public AdRequestUrlBuilder(AdRequestParameters requestParameters, Listener listener) {
        mListener = listener;
        mRequestParameters = requestParameters;
        mCustomParams = mRequestParameters.getCustomParams();
    }

    private void readProviderValues(Context context) {
        mProvider = RequestParametersProvider.getInstance(context);
        mMacAddress = mProvider.getMacAddress();
        mLanguage = mProvider.getLanguage();
    }

    private void detectCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String countryIso = tm.getNetworkCountryIso();
            // Maps the two-letter network country to the three-letter ISO code, for example "us"
            // to "USA"; an empty network country gives an empty code, which the build step leaves
            // out of the query.
            Locale locale = new Locale("", countryIso);
            mCountryCode = locale.getISO3Country();
        }
    }

    /**
     * Returns nothing; the finished URL arrives through the listener passed to the constructor.
     */
    public void getAdUrl(Context context) {
        readProviderValues(context);
        detectCountryCode(context);
        detectGoogleAdvId(context);
    }

    private String buildUrlFromParameters() {
        String urlString;
        if (Constants.DEVELOP_MODE) {
            urlString = STAGING_URL;
        } else {
            urlString = URL;
        }

        List<String> list = Arrays.asList(urlString.split("/"));
        Uri.Builder builder = new Uri.Builder();

        // the system property elnovik.host, when set, replaces the scheme and host
        Uri host = Uri.parse(System.getProperty("elnovik.host", "https://" + list.get(0)));
        builder.scheme(host.getScheme());

        for (String item : list) {
            // Only the first segment is replaced by the authority of the parsed host, so an
            // override changes scheme and host but keeps the path.
            if (list.indexOf(item) == 0) {
                builder.encodedAuthority(host.getEncodedAuthority());
            } else {
                builder.appendPath(item);
            }
        }

        // The six base parameters are added whatever their values, including a null device ID;
        // with the builder defaults the tail reads pg=1&pp=3&tm=false.
        builder.appendQueryParameter(PARAM_APPKEY, mRequestParameters.getAppKey())
                .appendQueryParameter(PARAM_DEVICE_ID, mAdvId)
                .appendQueryParameter(PARAM_LANGUAGE, mLanguage)
                .appendQueryParameter(PARAM_PAGE, String.valueOf(mRequestParameters.getPage()))
                .appendQueryParameter(PARAM_NUMBER_OF_CREATIVE, String.valueOf(mRequestParameters.getNumberOfCreatives()))
                .appendQueryParameter(PARAM_TEST_MODE, String.valueOf(mRequestParameters.getTestMode()));

        if (mMacAddress != null) {
            builder.appendQueryParameter(PARAM_MAC_ADDRESS, mMacAddress);
        }
        if (!TextUtils.isEmpty(mCountryCode)) {
            builder.appendQueryParameter(PARAM_COUNTRY_CODE, mCountryCode);
        }
        // Custom pairs follow the base ones in insertion order, so a custom name equal to a base
        // key appears twice in the query.
        if (!mCustomParams.isEmpty()) {
            for (int i = 0; i < mCustomParams.size(); i++) {
                CustomRequestParameter parameter = mCustomParams.get(i);
                builder.appendQueryParameter(parameter.getParamName(), parameter.getParamValue());
            }
        }

        String url = builder.build().toString();

        ZenitLog.out(TAG, "Ad request url: " + url);

        if (mListener != null) {
            mListener.onComplete(url);
        }
        return url;
    }


    /**
     * Use this method to get google advertising id.
     */
    private void detectGoogleAdvId(final Context context) {
        ZenitLog.out(TAG, "detectGoogleAdvId");

        // A non-empty cached ID skips the fetch and builds at once on the caller's thread; only a
        // non-empty fetched ID is stored, so a failed fetch is tried again on the next request.
        final SharedPreferences prefs = context.getSharedPreferences("zenit-preferences", 0);
        String advId = prefs.getString("advertisingId", "");

        if (!TextUtils.isEmpty(advId)) {
            mAdvId = advId;
            buildUrlFromParameters();
        } else {

            GoogleAdvIdFetcher advTask = new GoogleAdvIdFetcher(context, new GoogleAdvIdFetcher.Listener() {
                @Override
                public void onComplete(String advertisingId) {
                    mAdvId = advertisingId;
                    if (!TextUtils.isEmpty(advertisingId)) {
                        prefs.edit().putString("advertisingId", advertisingId).apply();
                    }
                    buildUrlFromParameters();
                }
            });
            ExecutorService executor = Executors.newCachedThreadPool();
            executor.submit(advTask);
        }
    }

    /** Interface for callback invocation */
    public interface Listener {
        /** Method {@code onComplete} is called when the url has been constructed. */
        void onComplete(String url);
    }
}
