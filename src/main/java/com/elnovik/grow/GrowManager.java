package com.elnovik.grow;

import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrowManager {
    private static final int MIN_FEED_ITEMS = 8; // The minimum number of items there has to be in a feed to show a grow item in the feed.

    /**
     * Memory only. The presence of a key means removed, and the Boolean value is never read.
     */
    private static Map<Class<?>, Boolean> removedItems = new HashMap<>();

    public static void incSessionCount() {
        int sessionCount = SharedPreference.readInteger("session_count", 0);
        sessionCount++;
        SharedPreference.writeInteger("session_count", sessionCount);
        // A new session forgets dismissals, so removed items may return if canBeShown still allows
        // it.
        removedItems.clear();
    }

    public static int getSessionCount() {
        return SharedPreference.readInteger("session_count", 0);
    }

    public List<GrowItem> getGrowItems(int count){
        ArrayList<GrowItem> growItems = new ArrayList<>();

        // A feed of 8 items or fewer gets no grow items.
        if (count <= MIN_FEED_ITEMS) return growItems; /*If the number of items in the feed is not enough, return)*/

        if (!isItemRemoved(RateUsItem.class)){
            RateUsItem item = new RateUsItem();
            // The item's slot must fit inside the feed. G_PLUS at 10 needs at least 11 items.
            if (item.canBeShown() && (item.getFeedPosition() < count)){
                growItems.add(item);
            }
        }

        if (!isItemRemoved(GPlusItem.class)) {
            GPlusItem item = new GPlusItem();
            if (item.canBeShown() && (item.getFeedPosition() < count)) {
                growItems.add(item);
            }
        }

        return growItems;
    }

    public static void itemRemoved(Class cls) {

        // Repeat removals of the same class change nothing.
        if (removedItems.get(cls) == null) removedItems.put(cls, true);
    }

    private boolean isItemRemoved(Class cls) {

        return removedItems.containsKey(cls);
    }
}
