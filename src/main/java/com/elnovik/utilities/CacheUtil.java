/*
 * Reports whether the cache for a key has run out, keeping the last refresh time for each key in
 * SharedPreference. A stored zero counts as expired. Whenever a check returns true, it also stores
 * the current time, so the next period starts then.
 */
package com.elnovik.utilities;

public class CacheUtil {

    // cache will expire every hour
    private static final long timerPeriod = Constants.HOUR_MILLIS;

    public static boolean isCacheExpired(String key){
        return isCacheExpired(key, timerPeriod);
    }

    public static boolean isCacheExpired(String key, long cachePeriod){
        boolean cacheExpired = false;

        if (SharedPreference.readLong(key,0) == 0){
            cacheExpired = true;
            SharedPreference.writeLong(key, System.currentTimeMillis());
        } else {

            long difference = System.currentTimeMillis() - SharedPreference.readLong(key, 0);
            // True once more than cachePeriod ms have passed: with a one-hour period, a stamp
            // 3,600,001 ms old expires.
            if (cachePeriod - difference < 0) {
                cacheExpired = true;
                SharedPreference.writeLong(key, System.currentTimeMillis());
            }
        }

        return cacheExpired;
    }
    public static void forceExpiration(String key) {
        SharedPreference.writeLong(key, System.currentTimeMillis());
    }
}
