/*
 * Callbacks through which adapters report load results, plus the manager actions that request and
 * show.
 */
package com.elnovik.nfa.interstitial;

import com.elnovik.nfa.interstitial.adapters.InterstitialItem;

public interface InterstitialLoader {
    /**
     * In seconds.
     */
    long MAX_LOAD_TIME = 3;

    void requestAd();

    void onAdRequestLoaded(InterstitialItem item);

    void showAd(boolean enforcePausedCheck);

    void onAdRequestFailed(InterstitialItem item);

    void onDestroy();

    void setStartTime(long startTime);
}
