/*
 * Serves one network of an ad unit's waterfall as a NativeAdLoader. loadAd picks a custom event
 * banner adapter by the network's name and requests a 320x300 ad, with this object as the
 * adapter's listener. Load results reach the caller's AdListener on the main looper, but open,
 * close and leave-application events pass straight through. Each manual impression is counted
 * against a per-network cap, which hasReachedNetworkCapLimit checks, and also against the ad
 * unit's counter.
 */
package com.elnovik.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.LogUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

/**
 * Loads a native ad from one network of the NFA waterfall through its custom event adapter.
 * Results are posted to the main thread, as NativeAdsManager expects them after loadAd() returns.
 */
public class NativeNFALoader implements NativeAdLoader, CustomEventBannerListener {
    private static final String TAG = NativeNFALoader.class.getSimpleName();

    private final Context context;
    private final Network network;
    /**
     * Keyed by ad unit and network name and limited by the CapLimit given.
     */
    private final CapLimiter networkCapLimiter;
    // records into the ad-unit key that NativeAdsManager's ad-unit CapLimiter reads
    private final CapLimiter adUnitImpressions;
    /**
     * Bound to the main looper whatever thread the adapter calls back on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every loadAd; null before the first load or when no adapter matches the name.
     */
    private CustomEventBanner banner;
    private AdListener listener;
    /**
     * Null until a load succeeds; it is set on the main thread.
     */
    private View adView;

    public NativeNFALoader(Context context, Network network, CapLimit capLimit) {
        this.context = context;
        this.network = network;
        networkCapLimiter = new CapLimiter(network.getAdUnit(), network.getNetworkName(), capLimit);
        adUnitImpressions = new CapLimiter(network.getAdUnit(), null);
    }

    @Override
    public void loadAd(AdListener listener) {
        // The listener is stored before the request, since an adapter may call back during
        // requestBannerAd.
        this.listener = listener;
        banner = createBanner(network.getNetworkName());
        // An unknown network name ends as a no-fill failure, posted like any other failure, so the
        // caller sees it only after loadAd returns.
        if (banner == null) {
            LogUtils.LOGW(TAG, "No native adapter for network " + network.getNetworkName());
            onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }
        // The placement id from the network's custom fields is passed as the server parameter; no
        // mediation request or extras are given.
        banner.requestBannerAd(context, this, network.getCustomFields().getPlacementID(), new AdSize(320, 300), null, null);
    }

    private CustomEventBanner createBanner(String networkName) {
        // Names are matched ignoring case; the "Britevex DS" check comes before the plain
        // "Britevex" one, and both of those adapters receive the network object.
        if ("Admob".equalsIgnoreCase(networkName)) {
            return new NativeAdmobAdsAdapter();
        } else if ("Zenit".equalsIgnoreCase(networkName)) {
            return new NativeZenitAdAdapter();
        } else if ("Britevex DS".equalsIgnoreCase(networkName)) {
            return new NativeBritevexDSAdsAdapter(network);
        } else if ("Britevex".equalsIgnoreCase(networkName)) {
            return new NativeBritevexAdsAdapter(network);
        }
        return null;
    }

    @Override
    public void onAdLoaded(final View view) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view is stored before the listener runs, so getAdView already returns it
                // inside onAdLoaded.
                adView = view;
                listener.onAdLoaded();
            }
        });
    }

    @Override
    public void onAdFailedToLoad(final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Unlike load results, these events reach the listener on whatever thread the adapter uses.
     */
    @Override
    public void onAdOpened() {
        listener.onAdOpened();
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
        listener.onAdClosed();
    }

    @Override
    public void onAdLeftApplication() {
        listener.onAdLeftApplication();
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public void recordManualImpression() {
        // One impression counts toward both this network's cap and the ad unit's total.
        networkCapLimiter.recordImpression();
        adUnitImpressions.recordImpression();
    }

    @Override
    public boolean hasReachedNetworkCapLimit() {
        return networkCapLimiter.hasReachedCap();
    }

    @Override
    public void destroy() {
        // Removing queued posts stops a late load result from reaching the listener after destroy.
        handler.removeCallbacksAndMessages(null);
        if (banner != null) {
            banner.onDestroy();
        }
    }

    @Override
    public Network getNetwork() {
        return network;
    }
}
