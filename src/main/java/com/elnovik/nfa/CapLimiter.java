/*
 * Enforces ad frequency caps by keeping a list of impression timestamps under a SharedPreference
 * key. Every check and every recording first drops timestamps older than the cap window. The check
 * then compares the remaining count with the allowed number of times. The key is either the ad
 * unit alone or the ad unit joined with a network name, so unit-wide caps and per-network caps are
 * counted apart.
 */
package com.elnovik.nfa;

import android.support.annotation.Nullable;

import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.Iterator;
import java.util.List;

/**
 * Class responsible to controlling/checking the freq of ad capping.
 */
public class CapLimiter {
    private static String TAG = CapLimiter.class.getCanonicalName();
    private String mNetworkName;
    private CapLimit mCapLimit;
    private String mAdUnit;
    private boolean isAdUnitCapLimiter;

    public CapLimiter(Network network) {
        mAdUnit = network.getAdUnit();
        mNetworkName = network.getNetworkName();
        mCapLimit = network.getCapLimit();
        isAdUnitCapLimiter = false;
    }

    /**
     * A null capLimit keeps hasReachedCap false and skips all pruning.
     */
    public CapLimiter(String adUnit, String networkName, @Nullable CapLimit capLimit) {
        mNetworkName = networkName;
        mAdUnit = adUnit;
        mCapLimit = capLimit;
        isAdUnitCapLimiter = false;
    }

    /**
     * Unit-wide limiter: there is no network name, so impressions are counted under the ad unit
     * key alone.
     */
    public CapLimiter(String adUnit, @Nullable CapLimit capLimit) {
        mAdUnit = adUnit;
        mCapLimit = capLimit;
        isAdUnitCapLimiter = true;
    }

    public boolean hasReachedCap() {
        boolean reached = false;
        if (mCapLimit != null) {
            int adsShownSinceCap = getAdsShownSinceCapFrequency();
            LogUtils.LOGI(TAG, "ads since cap = " + adsShownSinceCap);
            // Example: with times set to 3, two recent impressions are not yet the cap. A third
            // makes the count 3 >= 3, so the cap is reached.
            if (adsShownSinceCap >= mCapLimit.getTimes()) {
                reached = true;
            }
        }
        return reached;
    }

    private int getAdsShownSinceCapFrequency() {
        clearOldRecords();
        List<String> lastRecords = SharedPreference.readStringList(getKey());
        return lastRecords.size();
    }

    public void recordImpression() {
        clearOldRecords();
        LogUtils.LOGI(TAG, "Recording imp for " + getKey());
        long now = System.currentTimeMillis();
        // Relies on readStringList returning a non-null list that can be modified.
        List<String> lastRecords = SharedPreference.readStringList(getKey());
        lastRecords.add(String.valueOf(now));
        SharedPreference.writeStringList(getKey(), lastRecords);
    }

    private String getKey() {
        String delimiter = ";";
        // Example: unit U with network N gives the key "U;N".
        return isAdUnitCapLimiter ? mAdUnit : mAdUnit + delimiter + mNetworkName;
    }

    private void clearOldRecords() {
        if (mCapLimit != null) {
            List<String> lastRecords = SharedPreference.readStringList(getKey());
            long now = System.currentTimeMillis();
            LogUtils.LOGI(TAG, "lastRecordSize = " + lastRecords.size());
            for (Iterator<String> it = lastRecords.iterator(); it.hasNext();) {
                String s = it.next();
                // Entries must be decimal millisecond strings, as recordImpression writes them.
                // Any other entry throws NumberFormatException.
                long impressionTime = Long.valueOf(s);
                double hrsDiff = hoursDiff(now, impressionTime);
                LogUtils.LOGI(TAG, "hrsDiff = " + hrsDiff);
                // Example: with a 24-hour window, an impression 30 hours old is removed and one 10
                // hours old stays.
                if (hrsDiff > mCapLimit.getFrequencyInHours()) {
                    it.remove();
                    LogUtils.LOGI(TAG, "removing item with hrsDiff = " + hrsDiff);
                }
            }
            SharedPreference.writeStringList(getKey(), lastRecords);
        }
    }

    private double hoursDiff(long t1, long t2) {
        // Uses the absolute gap, so a timestamp later than now is aged by its distance too.
        return (double) Math.abs(t1 - t2) / Constants.HOUR_MILLIS;
    }
}
