/*
 * Drives a single DFP interstitial through request, load and display, logging each step to
 * analytics. The constructor builds the adapter, which reports back through onAdRequestLoaded or
 * onAdRequestFailed, and then requests at once. A loaded ad is shown automatically only if it
 * arrived within MAX_LOAD_TIME seconds of requestStart and MainActivity is not paused. Otherwise
 * it stays in mInterstitialItem until showAd is called. Two caps gate display: the adapter's own
 * network cap and mAdUnitCapLimiter for the ad unit.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elnovik.MainActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.interstitial.adapters.InterstitialDFPAdapter;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.SharedPreference;

public class DFPInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {
    private InterstitialDFPAdapter interstitialDFPAdapter;
    private InterstitialItem mInterstitialItem;
    private long requestStart;
    private long requestEnd;
    /**
     * Tracks only MainActivity: set in onActivityPaused, cleared in onActivityResumed.
     */
    private boolean isPaused;
    private CapLimiter mAdUnitCapLimiter;

    public DFPInterstitialManager(Context context) {
        interstitialDFPAdapter = new InterstitialDFPAdapter(context, this);

        // Default cap limit for the DFP ad unit
        mAdUnitCapLimiter = new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), new CapLimit(1, 1));

        requestAd();
    }

    @Override
    public void requestAd() {
        // Skips the request once the adapter's network cap is reached. requestStart is stamped
        // only while still zero, so a value from setStartTime or an earlier request stays the
        // timing origin.
        if (interstitialDFPAdapter.canShowAd()) {
            if (requestStart == 0) {
                requestStart = System.currentTimeMillis();
            }

            interstitialDFPAdapter.requestAd();

            AnalyticsManager.log("Ad request",
                    EventParameter.from("Type", "interstitial"),
                    EventParameter.from("Filled", "Yes"));
        }
    }

    @Override
    public void onAdRequestLoaded(InterstitialItem item) {
        requestEnd = System.currentTimeMillis();

        AnalyticsManager.log("Ad impression",
                EventParameter.from("Type", "DFP interstitial"),
                EventParameter.from("Filled", "Yes"));

        mInterstitialItem = item;
        // Example: requestStart 10000 ms and requestEnd 12500 ms give 2.5 s, under the 3 s limit,
        // so the ad shows at once. At 13000 ms it would only be stored.
        if (getTotalRequestTime() < MAX_LOAD_TIME && !isPaused) {
            showAd(true);
        }
    }

    @Override
    public void showAd(boolean enforcePausedCheck) {
        // Passing false lets a caller show the stored ad even while MainActivity is paused.
        // canShowAd checks the network cap and mAdUnitCapLimiter the ad-unit cap.
        if ((isPaused && enforcePausedCheck) || mInterstitialItem == null || !mInterstitialItem.canShowAd() || mAdUnitCapLimiter.hasReachedCap()) {
            return;
        }
        mInterstitialItem.showAd();
        mAdUnitCapLimiter.recordImpression();
    }

    @Override
    public void onAdRequestFailed(InterstitialItem item) {
        AnalyticsManager.log("Ad impression",
                EventParameter.from("Type", "DFP interstitial"),
                EventParameter.from("Filled", "NO"));
    }

    @Override
    public void onDestroy() {
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void setStartTime(long startTime) {
        requestStart = startTime;
    }

    /**
     * Returns seconds as a double so it compares directly with MAX_LOAD_TIME.
     */
    private double getTotalRequestTime() {
        return (requestEnd - requestStart) / 1000.0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            isPaused = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof MainActivity) {
            isPaused = true;
        }
        // Runs for every activity, not only MainActivity, keeping the simple class name of the
        // last one paused.
        SharedPreference.writeString("last_activity_paused", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
