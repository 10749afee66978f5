/*
 * Provides the shared base for dismissible feed cards, each identified by a type constant and a
 * string key. Engagement and impressions are stored in preferences under the key plus "eng" or
 * "imp", which subclasses read back in canBeShown. A card's feed position is its type times
 * offset, so RATE_US lands at 5 and G_PLUS at 10.
 */
package com.elnovik.grow;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.elnovik.utilities.SharedPreference;

public abstract class GrowItem implements Comparable<GrowItem> {
    public static int RATE_US = 1;
    public static int G_PLUS = 2;

    int priority;
    String TAG = "GrowItem";
    int offset = 5;

    @Override
    public int compareTo(@NonNull GrowItem other) {
        // Orders items by ascending priority, so lower values sort first.
        return priority - other.priority;
    }

    public abstract View getView(ViewGroup parent, View oldView, Context context);

    public abstract String getKey();

    public abstract boolean canBeShown();

    public abstract int getType();

    public void recordEngagement() {
        // The engagement flag is written before the subclass logs its analytics event.
        SharedPreference.writeBoolean(engKey(), true);

        logAnalyticEvent();
    }

    public void recordImpression() {
        long time = System.currentTimeMillis();
        SharedPreference.writeLong(impKey(), time);
    }

    public int getFeedPosition() {
        return getType() * offset;
    }

    String impKey() {
        return getKey().concat("imp");
    }

    String engKey() {
        return getKey().concat("eng");
    }

    protected abstract void logAnalyticEvent();

    public abstract void init(Context applicationContext);
}
