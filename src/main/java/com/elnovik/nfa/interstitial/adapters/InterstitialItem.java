/*
 * Base type for one ad network's interstitial. It holds the SDK ad object, the loader that
 * receives load callbacks, the network config and a per-network cap limiter, and leaves request,
 * show and lifecycle handling to subclasses. The nested factory picks the subclass from the
 * network name.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.content.Context;

import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;

public abstract class InterstitialItem<T> {
    protected T ad;
    protected InterstitialLoader mLoader;
    protected Network mNetwork;
    protected CapLimiter mNetworkCapLimiter;
    public InterstitialItem() {
    }

    /**
     * This and the no-argument constructor leave mNetworkCapLimiter null; a subclass using them
     * must set it before canShowAd is called.
     */
    public InterstitialItem(InterstitialLoader loader) {
        mLoader = loader;
    }

    public InterstitialItem(InterstitialLoader loader, Network network) {
        mLoader = loader;
        mNetwork = network;
        mNetworkCapLimiter = new CapLimiter(network.getAdUnit(), network.getNetworkName(), network.getCapLimit());
    }

    public Network getNetwork() {
        return mNetwork;
    }

    public boolean canShowAd() {
        return !mNetworkCapLimiter.hasReachedCap();
    }

    abstract public void requestAd();

    abstract public void showAd();

    abstract public void destroy();

    abstract public void stop();

    abstract public void start();


    public static class InterstitialItemFactory {
        public static InterstitialItem getInterstitialItem(Context con, InterstitialLoader loader, Network network) {
            // Names match ignoring case. Any other name falls back to the Facebook adapter, built
            // with the application context.
            return network.getNetworkName().equalsIgnoreCase("Facebook") ? new InterstitialFacebookAdapter(con, loader, network) :
                    network.getNetworkName().equalsIgnoreCase("Flurry") ? new InterstitialFlurryAdapter(con, loader, network) :
                            network.getNetworkName().equalsIgnoreCase("Admob") ? new InterstitialAdmobAdapter(con, loader, network) : new InterstitialFacebookAdapter(con.getApplicationContext(), loader, network);
        }
    }


}
