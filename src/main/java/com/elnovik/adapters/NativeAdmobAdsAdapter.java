/*
 * Google Mobile Ads custom banner event that serves an AdMob banner as a native list row.
 * requestBannerAd rejects an empty unit id and collapsed list mode; otherwise it builds an AdView
 * inside a FrameLayout and loads it. When the banner loads, a NativeAdCarrier whose provider
 * returns that FrameLayout goes to the mediation listener. Each request outcome is logged to
 * Flurry with the unit id and a Filled flag, and the adView and frameLayout fields are shared by
 * the request, its callbacks and onDestroy.
 */
package com.elnovik.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class NativeAdmobAdsAdapter implements CustomEventBanner {
    AdView adView;
    FrameLayout frameLayout;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, final String serverParameter, final AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
        // The server parameter is the AdMob ad unit id; if it is empty or null the request fails
        // with ERROR_CODE_INVALID_REQUEST before any view is built.
        if (!TextUtils.isEmpty(serverParameter)) {
            // In collapsed list mode the request fails at once with an internal error code, so no
            // banner is fetched.
            if (UIUtils.getListMode(context) == Constants.MODE_COLLAPSED) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                return;
            }
            adView = new AdView(context);
            adView.setAdSize(new AdSize(320, 300));
            adView.setAdUnitId(serverParameter);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Passing the failure to the mediation listener ends this request; Flurry
                    // records the unit id with Filled "No".
                    listener.onAdFailedToLoad(i);

                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("placement id", serverParameter);
                    parameters.put("Filled", "No");
                    FlurryAgent.logEvent("Admob ad request", parameters);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // The carrier has no content of its own; it only passes the provider to
                    // whoever gets it from listener.onAdLoaded, and NativeAd.getProvider looks for
                    // such a carrier under a loader's ad view.
                    NativeAdCarrier carrier = new NativeAdCarrier(context);
                    NativeAdCarrier.RealAdViewProvider provider = new NativeAdCarrier.RealAdViewProvider() {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent, int perspective) {
                            // The list mode is read on every getView call, not at load time, so
                            // the banner shows only while the list is expanded and is GONE
                            // otherwise; the same frameLayout is returned each time.
                            if (UIUtils.getListMode(context) == Constants.MODE_EXPANDED) {
                                frameLayout.setVisibility(View.VISIBLE);
                                adView.setVisibility(View.VISIBLE);
                            } else {
                                frameLayout.setVisibility(View.GONE);
                                adView.setVisibility(View.GONE);
                            }
                            return frameLayout;
                        }

                        @Override
                        public String priorityString() {
                            // Null keeps this ad at the default priority 0 in NativeAd ordering.
                            return null;
                        }

                        @Override
                        public String getProviderName() {
                            return "Admob";
                        }

                    };
                    carrier.setRealAdProvider(provider);

                    listener.onAdLoaded(carrier);


                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("placement id", serverParameter);
                    parameters.put("Filled", "Yes");
                    FlurryAgent.logEvent("Admob ad request", parameters);


                }
            });

        } else {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // The container is built after the listener is set but before loadAd, so frameLayout
        // exists by the time onAdLoaded's provider returns it.
        frameLayout = new FrameLayout(context);
        // AbsListView params because the frame is returned as a list row.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);

        frameLayout.setLayoutParams(params);
        // The 16 dp top padding depends on the mode at request time only; a later mode change does
        // not update it.
        if (UIUtils.getListMode(context) == Constants.MODE_EXPANDED)
            frameLayout.setPadding(0, CommonUtilities.getSizeInDp(context, 16), 0, 0);
        frameLayout.addView(adView);


        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adView.loadAd(adRequestBuilder.build());

    }

    @Override
    public void onDestroy() {
        // adView is null if the request failed before creating it.
        if (adView != null) {
            adView.destroy();
        }
        frameLayout = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
