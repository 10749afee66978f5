/*
 * Wraps one native ad request. The constructor picks the loader: a DFP one, or an NFA one for a
 * given network and cap. The inner AdListener records success or failure and reports either
 * outcome to a single NativeAdListener. After a successful load, getProvider finds the
 * NativeAdCarrier in the loaded view to reach its RealAdViewProvider. Flags track loading, loaded,
 * impression and whether the ad may be reused after its list item is recycled, and ads order by
 * the provider's numeric priority, highest first.
 */
package com.elnovik.adapters;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.ViewUtils;

public class NativeAd implements Comparable<NativeAd> {


    private NativeAdListener listener;
    private NativeAdCarrier.RealAdViewProvider provider;
    private NativeAdLoader nativeLoader;

    /**
     * Becomes true only in onAdLoaded and false again in destroy.
     */
    protected boolean isLoaded = false;
    /**
     * Cleared by the first impression, a failed load or destroy; NativeAdsManager.recycle puts
     * back in its pool only ads that still have this set and destroys the rest.
     */
    protected boolean recyclable = true;
    protected boolean impressionRecorded;
    protected boolean isLoading = false;


    /**
     * Stays 0 until getProvider parses the provider's priorityString, so ads without a resolved
     * provider all sort at priority 0.
     */
    protected int priority;

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    public NativeAd(Context context) {
        nativeLoader = new NativeDFPLoader(context);
    }

    public NativeAd(Context context, Network network, CapLimit capLimit) {
        nativeLoader = new NativeNFALoader(context, network, capLimit);
    }

    public void loadAd() {
        // NativeAdsManager.cacheAds calls loadAd on every ad in its loading list, so this guard
        // keeps each ad to one request; isLoading is never set back to false.
        if (!isLoading) {
            nativeLoader.loadAd(adListener);
            isLoading = true;
        }
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Sometimes list view can throw away a view even if it showed it before, so not to waste resources
     * The AdManager asks the ad whether it can still be used
     */
    public boolean recyclable() {
        return recyclable;
    }

    public void recordImpression(int position) {
        // Runs once per ad; the first impression also makes the ad non-recyclable, so a row the
        // list throws away and asks for again will not be given this ad again.
        if (!impressionRecorded) {
            impressionRecorded = true;
            recyclable = false;
            nativeLoader.recordManualImpression();

            // A provider exists only after a successful load that put a carrier in the view, so
            // otherwise the analytics event is skipped.
            if (getProvider() != null) {
                AnalyticsManager.log("Ad impression",
                        EventParameter.from("Ad network name", getProvider().getProviderName()),
                        EventParameter.from("Type", "Native"),
                        EventParameter.from("Position", position));
            }

        }
    }

    public Network getNetwork() {
        return nativeLoader.getNetwork();
    }

    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            // isLoaded stays false here; the listener is still told, and NativeAdsManager tells
            // success from failure by calling isLoaded().
            recyclable = false;
            notifyListener();
            AnalyticsManager.log("Ad request", EventParameter.from("Filled", "No"), EventParameter.from("Type", "Native"));
        }

        @Override
        public void onAdLoaded() {
            isLoaded = true;
            notifyListener();

            if (getProvider() != null) {
                AnalyticsManager.log("Ad request",
                        EventParameter.from("Ad network name", getProvider()
                                .getProviderName()), EventParameter.from("Type", "Native"), EventParameter.from("Filled", "Yes"));
            }
        }
    };

    public NativeAdListener getListener() {
        return listener;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }


    protected void notifyListener() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    @Override
    public int compareTo(NativeAd another) {
        // Both calls are made for their side effect of resolving the provider and setting
        // priority. The result is another minus this, so priorities 5 and 2 compare as 2 - 5 = -3,
        // putting the 5 first at the head of a PriorityQueue.
        getProvider();
        another.getProvider();
        return another.priority - priority;

    }

    public NativeAdCarrier.RealAdViewProvider getProvider() {
        // A found provider is cached; while none is found, later calls search again.
        if (provider == null && isLoaded) {
            NativeAdCarrier carrier = ViewUtils.firstChildOfType(nativeLoader.getAdView(), NativeAdCarrier.class);

            if (carrier != null) {
                provider = carrier.getRealAdProvider();

                if (provider != null) {
                    updatePriority();
                }
            }
        }
        return provider;
    }

    private void updatePriority() {
        String newPriorityString = provider.priorityString();

        if (newPriorityString != null) {
            try {
                // A non-numeric string keeps the previous priority.
                priority = Integer.parseInt(newPriorityString);
            } catch (NumberFormatException ex) {
                //ignore
            }
        }
    }

    public void destroy() {

        nativeLoader.destroy();
        isLoaded = false;
        recyclable = false;
    }

    public boolean hasReachedNetworkCapLimit() {
        return nativeLoader.hasReachedNetworkCapLimit();
    }


    public View getAdView() {
        return nativeLoader.getAdView();
    }

    public interface NativeAdListener {
        void onAdLoaded(NativeAd ad);
    }
}
