/*
 * Runs a waterfall of interstitial networks taken from remote config, trying one network at a time
 * and showing the first ad that loads. The constructor starts an asynchronous config fetch. Its
 * onFetched callback builds one adapter per network, sets the ad-unit cap and makes the first
 * request; requestAd calls before that only stamp the start time. Adapters answer through
 * onAdRequestLoaded, which stores the ad and may post showAd to the main thread, or through
 * onAdRequestFailed, which advances mCurrentItemIndex and schedules another requestAd.
 * MainActivity lifecycle callbacks track pause state and forward start and stop to the loaded ad.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elnovik.MainActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class NFAInterstitialManager implements InterstitialLoader, Application.ActivityLifecycleCallbacks {
    private static final String TAG = NFAInterstitialManager.class.getSimpleName();
    /**
     * Delay in milliseconds before retrying once every network in the list has failed in turn.
     */
    private static long NO_FILL_RETRY = 10 * 1000; // 10 secs

    private Context mCon;
    private boolean mAfterInit;
    private long requestStart;
    private long requestEnd;
    private boolean isPaused;
    private List<InterstitialItem> mList;
    /**
     * Position in mList of the network being tried, kept in range by modulo mList.size().
     */
    private int mCurrentItemIndex;
    private Handler mHandler;
    private InterstitialItem mInterstitialItem;
    private CapLimiter mAdUnitCapLimiter;

    public NFAInterstitialManager(Context con) {
        mCon = con;
        mList = new ArrayList<>();
        mHandler = new Handler(Looper.getMainLooper());
        ConfigFetcher fetcher = new ConfigFetcher(con);
        fetcher.fetchInterstitialConfig(new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse response) {
                mAfterInit = true;
                List<Network> networks = response.getNetworks();
                for (Network network : networks) {
                    InterstitialItem interstitialItem = InterstitialItem.InterstitialItemFactory.getInterstitialItem(mCon, NFAInterstitialManager.this, network);
                    mList.add(interstitialItem);
                }
                CapLimit capLimit = response.getCapLimit();
                // A response without a cap limit falls back to the same default used by the DFP
                // manager.
                if (capLimit == null) {
                    capLimit = new CapLimit(1, 1);
                }
                // Assigned before any adapter has requested, so mAdUnitCapLimiter exists whenever
                // mInterstitialItem is non-null in showAd.
                mAdUnitCapLimiter = new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(), capLimit);
                requestAd();
            }

            @Override
            public void onError() {
                // On config failure no adapter list is built, so later requestAd calls only stamp
                // the start time.
                Intent intent = new Intent("EVENT_INTERSTITIAL_LOADER_CHANGE");
                LocalBroadcastManager.getInstance(mCon).sendBroadcast(intent);
            }
        });

        ElnoVikApplication.getinstance().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void requestAd() {
        if (requestStart == 0) {
            requestStart = System.currentTimeMillis();
        }

        if (mAfterInit && !mList.isEmpty()) {
            // Walks forward at most mList.size() steps to the first network under its cap. Example
            // with three items, index 1, and items 1 and 2 capped: the index moves to 2, then 0,
            // and item 0 is requested. If all three are capped, the index returns to 1 and the
            // check below skips the request.
            for (int i = 0; i < mList.size() && !mList.get(mCurrentItemIndex).canShowAd(); i++) {
                mCurrentItemIndex = (mCurrentItemIndex + 1) % mList.size();
            }
            InterstitialItem item = mList.get(mCurrentItemIndex);
            if (item.canShowAd()) {
                if (item.getNetwork() != null) {
                    LogUtils.LOGI(TAG, "Requesting interstitial ad from " + item.getNetwork().getNetworkName());
                }
                item.requestAd();
            }
        }
    }


    @Override
    public void onAdRequestLoaded(InterstitialItem item) {
        LogUtils.LOGI(TAG, "Loaded interstitial ad from " + item.getNetwork().getNetworkName());

        requestEnd = System.currentTimeMillis();
        mInterstitialItem = item;

        // requestStart is not reset here, so a load that follows failures is timed from the first
        // request.
        double totalRequestTime = getTotalRequestTime();

        AnalyticsManager.log("Ad request",
                EventParameter.from("Type", "NFA interstitial"),
                EventParameter.from("Filled", "Yes"), EventParameter.from("Ad network name", mInterstitialItem.getNetwork().getNetworkName()));

        // Posting to the main-looper handler runs showAd on the main thread, whatever thread the
        // adapter called back on. showAd repeats the pause check because the state may change
        // before the post runs.
        if (totalRequestTime < MAX_LOAD_TIME && !isPaused) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAd(true);
                }
            });

        }
    }

    @Override
    public void showAd(boolean enforcePauseChecking) {
        if (enforcePauseChecking && isPaused) {
            LogUtils.LOGI(TAG, "Tried to show interstitial while is paused");
            return;
        }
        if (mInterstitialItem != null && mInterstitialItem.canShowAd() && !mAdUnitCapLimiter.hasReachedCap()) {
            LogUtils.LOGI(TAG, "Showing interstitial");
            mInterstitialItem.showAd();
            mAdUnitCapLimiter.recordImpression();
            AnalyticsManager.log("Ad impression",
                    EventParameter.from("Type", "NFA interstitial"),
                    EventParameter.from("Filled", "Yes"), EventParameter.from("Ad network name", mInterstitialItem.getNetwork().getNetworkName()));
        }
    }

    @Override
    public void onAdRequestFailed(InterstitialItem item) {
        int oldSelectedIndex = mCurrentItemIndex;

        long delayTime = 0;
        mCurrentItemIndex = ((mCurrentItemIndex + 1) % mList.size());
        // A new index no greater than the old one means the list wrapped. With three networks,
        // failing at index 2 gives index 0 and a 10 s delay, while failing at 0 gives 1 and an
        // immediate retry. A single network always waits 10 s.
        if (mCurrentItemIndex <= oldSelectedIndex) {
            delayTime = NO_FILL_RETRY;
        }
        AnalyticsManager.log("Ad request",
                EventParameter.from("Type", "NFA interstitial"),
                EventParameter.from("Filled", "No"), EventParameter.from("Ad network name", item.getNetwork().getNetworkName()));

        LogUtils.LOGI(TAG, "Failed to load interstitial ad from " + item.getNetwork().getNetworkName() + " requesting new one in " + delayTime + " secos");

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, delayTime);
    }

    @Override
    public void onDestroy() {
        ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
        // Drops pending retries and posted showAd calls before the items are destroyed.
        mHandler.removeCallbacksAndMessages(null);
        for (InterstitialItem item : mList) {
            item.destroy();
        }
    }

    @Override
    public void setStartTime(long startTime) {
        requestStart = startTime;
    }

    private double getTotalRequestTime() {
        double val = (requestEnd - requestStart) / 1000.0;
        LogUtils.LOGI(TAG, "Total request time " + val);
        return val;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the most recently loaded item receives start and stop.
        if (isMainActivity(activity) && mInterstitialItem != null) {
            mInterstitialItem.start();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMainActivity(activity)) {
            isPaused = true;
        }
        SharedPreference.writeString("last_activity_paused", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isMainActivity(activity) && mInterstitialItem != null) {
            mInterstitialItem.stop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isMainActivity(activity)) {
            // Stops the retry chain and any pending auto-show when MainActivity is destroyed. The
            // manager stays registered for callbacks until onDestroy.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private boolean isMainActivity(Activity activity) {
        return activity instanceof MainActivity;
    }

}
