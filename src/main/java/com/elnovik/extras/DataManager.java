package com.elnovik.extras;

import com.elnovik.model.Clusters;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** In-memory cache of the loaded clusters per perspective, kept across configuration changes. */
public class DataManager {
    private static DataManager sInstance;
    private final Map<Integer, List<Clusters>> mClusters = new HashMap<>();

    public static synchronized DataManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataManager();
        }
        return sInstance;
    }

    /** @return the cached list itself (never null): clearing it empties the cache. */
    public List<Clusters> getClusters(int perspective) {
        List<Clusters> clusters = mClusters.get(perspective);
        if (clusters == null) {
            clusters = new ArrayList<>();
            mClusters.put(perspective, clusters);
        }
        return clusters;
    }

    public void storeClusters(List<Clusters> data, int perspective) {
        mClusters.put(perspective, new ArrayList<>(data));
    }

    public List<Long> getAllItemIds(Clusters cluster) {
        return CommonUtilities.generateItemsIds(cluster);
    }
}
