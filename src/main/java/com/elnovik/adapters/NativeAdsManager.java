/*
 * Keeps a pool of native ads for one AdConsumer, held as a static singleton tied to the Activity
 * first passed to getInstance. Ads come from DFP or, after an asynchronous config fetch, from an
 * NFA waterfall of networks. cacheAds starts up to four requests, and each result reaches the
 * shared listener, which gives loaded ads to the consumer or queues them highest priority first;
 * on failure it moves to the next network. When nothing is loading but the consumer still wants
 * ads, a reload is scheduled with growing backoff. The config must be ready and
 * setCanShowAds(true) called before fillConsumerWithAds requests anything.
 */
package com.elnovik.adapters;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.AdConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.PriorityQueue;

public class NativeAdsManager {
    public static final String TAG = NativeAdsManager.class.getSimpleName();
    /**
     * How many ads we load at once at most
     */
    protected static final int BASE_CAPACITY = 4;

    public static NativeAdsManager mInstance;
    /**
     * Backoff delays are in milliseconds.
     */
    private static final long DEFAULT_WAIT_FOR_NO_FILL = 15000L; // 15s
    private static final long MAX_WAIT_FOR_NO_FILL = 300000L; // 5 min
    protected ArrayList<NativeAd> loadingAds = new ArrayList<NativeAd>(
            BASE_CAPACITY);
    private int mCurrentNetworkIndex;
    protected PriorityQueue<NativeAd> loadedAds = new PriorityQueue<NativeAd>();
    private long backoffForNoFill = DEFAULT_WAIT_FOR_NO_FILL;
    private boolean isWaitingForDelayedReloading;
    private boolean canShowAds;

    /**
     * NativeAd calls this for both outcomes; isLoaded() tells success from failure.
     */
    protected NativeAd.NativeAdListener listener = new NativeAd.NativeAdListener() {

        @Override
        public void onAdLoaded(NativeAd ad) {

            if (ad.isLoaded()) {
                LogUtils.LOGI(TAG, "loaded ad " + ad.toString());
                loadingAds.remove(ad);

                if (consumer != null && consumer.needsMoreAds()) {
                    fillConsumerWithAd(ad);
                } else {
                    loadedAds.add(ad);
                }
                LogUtils.LOGI(TAG,
                        "Ad loaded, loadedAds.size()= " + loadedAds.size());

                // Success resets the backoff to 15 s and failure sets it to 5 s; both are doubled
                // before scheduling, so a retry waits 30 s after a success or 10 s after a
                // failure, growing up to 300 s.
                backoffForNoFill = DEFAULT_WAIT_FOR_NO_FILL;
            } else {
                LogUtils.LOGI(TAG, "Ad loading failed");

                ad.destroy();
                loadingAds.remove(ad);
                // shorter backoff if a fill error occurs
                backoffForNoFill = 5000L;
                advanceToNextNetwork(ad);
            }
            LogUtils.LOGI(TAG, "Still loading " + loadingAds.size() + "");

            // At most one delayed reload is pending, and only when no request is in flight.
            if (loadingAds.size() == 0 && consumer != null && consumer.needsMoreAds()
                    && !isWaitingForDelayedReloading) {
                backoffForNoFill = Math.min(backoffForNoFill * 2,
                        MAX_WAIT_FOR_NO_FILL);

                isWaitingForDelayedReloading = true;
                LogUtils.LOGI(TAG, "Will request for more ads in "
                        + backoffForNoFill);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isWaitingForDelayedReloading = false;
                        // The runnable checks the activity state and pause again because it may
                        // run long after it was scheduled; onDestroy removes pending runnables.
                        if (!CommonUtilities.isActivityDestroyed(context)
                                && !context.isFinishing() && !paused) {
                            cacheAds();
                        }

                    }
                }, backoffForNoFill);
            }
        }
    };
    /**
     * Set only when the NFA config fetch succeeds; the NFA branches of cacheAds and
     * advanceToNextNetwork read it and run only when not using DFP.
     */
    private NFAResponse nativeNFAResponse;

    private boolean isUsingDFP;
    private boolean isNFAReady;

    private boolean paused;
    private CapLimiter mAdUnitCapLimiter;

    protected Handler handler = new Handler(Looper.getMainLooper());

    protected final Activity context;
    protected AdConsumer consumer;


    private BritevexHelper britevexDSHelper;

    private BritevexHelper britevexHelper;



    /**
     * The activity is used only on first creation; later calls return the same manager until
     * onDestroy clears mInstance.
     */
    public static NativeAdsManager getInstance(Activity context) {
        if (mInstance == null) {
            mInstance = new NativeAdsManager(context);
        }
        return mInstance;
    }

    protected NativeAdsManager(Activity context) {
        this.context = context;

        // The stored preference picks DFP; otherwise the manager is not ready until the config
        // fetch answers.
        isUsingDFP = SharedPreference.readBoolean("IOS_CONFIG_USE_DFP", false);
        if (!isUsingDFP) {
            isNFAReady = false;
            ConfigFetcher fetcher = new ConfigFetcher(context);
            fetcher.fetchNativeConfig(new ConfigFetcher.onConfigFetchedListener() {

                @Override
                public void onFetched(NFAResponse response) {
                    nativeNFAResponse = response;
                    isNFAReady = true;
                    mAdUnitCapLimiter = new CapLimiter(
                            ElnoVikApplication.getDFPNativeUnitID(),
                            nativeNFAResponse.getCapLimit());
                    // fillConsumerWithAds returns early while not ready, so this call fills a
                    // consumer that was set in the meantime.
                    fillConsumerWithAds();
                }

                @Override
                public void onError() {
                    // On a fetch error the manager falls back to DFP and becomes ready without
                    // filling; the next fillConsumerWithAds call requests DFP ads.
                    setIsUsingDFP(true);
                    isNFAReady = true;
                }
            });

        } else {
            isNFAReady = true;
        }
    }

    /**
     * Actually load the ads.
     */
    protected void cacheAds() {
        LogUtils.LOGI(TAG, "cacheAds()");

        if (hasReachedAdUnitCapLimit() || consumer == null || paused) {
            return;
        }

        // nowLoading is fixed before the loop, so the target size is min(4, adsNeededLeftLimited -
        // nowLoading); with 1 loading and 3 still needed the target is 2 and one new ad is added,
        // and a target at or below the current size adds none.
        int nowLoading = loadingAds.size();
        while (loadingAds.size() < Math.min(BASE_CAPACITY,
                consumer.adsNeededLeftLimited() - nowLoading)) {
            NativeAd ad;
            if (isUsingDFP) {
                ad = new NativeAd(context);
            } else {
                // The index wraps modulo the network count.
                int index = mCurrentNetworkIndex
                        % nativeNFAResponse.getNetworks().size();
                Network currentNetwork = nativeNFAResponse.getNetworks().get(
                        index);
                ad = new NativeAd(context, currentNetwork,
                        currentNetwork.getCapLimit());
                LogUtils.LOGI(TAG,
                        "caching ad - "
                                + nativeNFAResponse.getNetworks()
                                .get(mCurrentNetworkIndex).getNetworkName());
            }
            ad.setListener(listener);
            loadingAds.add(ad);
        }

        // loadAd is called on every loading ad, new or old; NativeAd ignores the call for ads
        // already loading.
        for (int i = 0; i < loadingAds.size(); i++) {
            loadingAds.get(i).loadAd();
        }
    }

    public void fillConsumerWithAds() {

        if (CommonUtilities.isActivityDestroyed(context)
                || context.isFinishing()) {
            LogUtils.LOGW(TAG, "tried to fill ad after activity destroyed");
            return;
        }

        LogUtils.LOGI(TAG, "Requesting for ads");
        if (!isReady() || !canShowAds)
            return;

        // poll takes the highest-priority ad first, as ordered by NativeAd.compareTo.
        while (loadedAds.size() > 0 && consumer.needsMoreAds()) {
            LogUtils.LOGI(TAG,
                    "Loaded ad available , giving consumer right away!");
            fillConsumerWithAd(loadedAds.poll());

        }

        cacheAds();
    }

    public void onPause() {
        LogUtils.LOGI(TAG, "onPause()");
        paused = true;
    }

    public void onResume() {
        LogUtils.LOGI(TAG, "onResume()");
        paused = false;
        LogUtils.LOGI(TAG, "filling onresume");
        if (consumer != null) {
            fillConsumerWithAds();
        }
    }

    public void onDestroy() {

        LogUtils.LOGI(TAG, "onDestroy()");
        for (NativeAd ad : loadingAds) {
            ad.destroy();
        }

        for (NativeAd ad : loadedAds) {
            ad.destroy();
        }

        if (britevexHelper != null)
            britevexHelper.onDestroy();

        if (britevexDSHelper != null)
            britevexDSHelper.onDestroy();

        // Clearing the singleton lets the next getInstance build a new manager for the new
        // activity.
        mInstance = null;
        loadingAds.clear();
        loadedAds.clear();
        // A null token removes every pending reload runnable.
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Connects the ad to the consumer.
     */
    private void fillConsumerWithAd(NativeAd ad) {
        // Once the ad unit cap is reached, ads are destroyed instead of given to the consumer.
        if (!hasReachedAdUnitCapLimit()) {
            LogUtils.LOGI(TAG, "fillConsumerWithAd() - filled!");
            consumer.consumeAd(ad);
        } else {
            ad.destroy();
        }
    }

    /**
     * A helper method that assigns the next index position of network
     * on the waterfall
     */
    private void advanceToNextNetwork(NativeAd failedAd) {
        LogUtils.LOGI(TAG, "advanceToNextNetwork()");

        Network failedNetwork = failedAd.getNetwork();

        // There is no waterfall to advance in DFP mode or when the ad has no network.
        if (failedNetwork == null || isUsingDFP) {
            return;
        }

        int index = nativeNFAResponse.getNetworks().indexOf(failedNetwork);

        if (index > -1) {
            Network network = nativeNFAResponse.getNetworks().get(index);

            // Each network is marked failed once, and the index jumps to the entry after it; with
            // networks A, B, C and B failing, the index becomes 2 (C).
            if (!network.isFailedToLoadAds()) {
                nativeNFAResponse.getNetworks().get(index).setFailedToLoadAds(true);

                LogUtils.LOGI(TAG, "Advancing to next network in waterfall");

                mCurrentNetworkIndex = index + 1;
            }
        }

        // When the last network fails, the index equals the size, so all failure flags are cleared
        // and the waterfall restarts at the first network.
        if (mCurrentNetworkIndex == nativeNFAResponse.getNetworks().size()) {
            LogUtils.LOGI(TAG, "All network failed , returning to first network");

            for (Network n : nativeNFAResponse.getNetworks()) {
                n.setFailedToLoadAds(false);

                mCurrentNetworkIndex = 0;
            }
        }
    }


    public void recycle(NativeAdItem item) {
        LogUtils.LOGI(TAG, "recycle()");
        NativeAd ad = item.getAssignedAd();

        if (ad != null) {
            // An impression, a failed load or destroy makes an ad non-recyclable, and such ads are
            // destroyed here.
            if (ad.recyclable()) {
                loadedAds.add(ad);

            } else {
                ad.destroy();
            }
        }
    }

    public void setAdConsumer(AdConsumer adConsumer) {
        LogUtils.LOGI(TAG, "Setting new consumer");
        // Setting the same consumer again does nothing; a switch first asks the old consumer to
        // recycle its ads.
        if (adConsumer != consumer) {
            if (consumer != null) {
                consumer.recycleAds();
            }
            consumer = adConsumer;
            LogUtils.LOGI(TAG, "filling onsetadconseumer");
            fillConsumerWithAds();
        }
    }

    public boolean hasReachedAdUnitCapLimit() {
        return mAdUnitCapLimiter != null && mAdUnitCapLimiter.hasReachedCap();
    }

    /**
     * The item must have an assigned ad.
     */
    public boolean hasReachedNetworkCapLimit(NativeAdItem nativeAdItem) {
        return nativeAdItem.getAssignedAd().hasReachedNetworkCapLimit();
    }

    public void setIsUsingDFP(boolean isUsingDFP) {
        this.isUsingDFP = isUsingDFP;
    }

    public BritevexHelper getBritevexDSHelper(String id) {
        if (britevexDSHelper == null) {
            this.britevexDSHelper = new BritevexHelper(context, id, true);
        }

        return britevexDSHelper;
    }

    public BritevexHelper getBritevexHelper(String id) {
        if (britevexHelper == null) {
            this.britevexHelper = new BritevexHelper(context, id, false);
        }

        return britevexHelper;
    }


    public boolean isReady() {
        return isNFAReady;
    }

    public boolean canShowAds() {
        return canShowAds;
    }

    public void setCanShowAds(boolean canShowAds) {
        this.canShowAds = canShowAds;
    }

    /**
     * Destroys every pending and pooled ad so ads built under the old list mode are not reused; no
     * new load is started here.
     */
    public void onListModeChanged() {
        for (NativeAd ad : loadingAds) {
            ad.destroy();
        }

        for (NativeAd ad : loadedAds) {
            ad.destroy();
        }

        loadedAds.clear();
        loadingAds.clear();
    }
}
