/*
 * Counts the related items whose duration in seconds is nonzero, treating each of them as a video;
 * an empty list yields zero.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.List;

public class NumberOfVideosInCluster {

    public static int getNumbersOfVideos(List<RelatedItems> relatedItems) {
        int numberOfVideosInCluster = 0;
        for (int j = 0; j < relatedItems.size(); j++) {
            RelatedItems relatedItem = relatedItems.get(j);
            if (relatedItem.getDurationSeconds() != 0)
                numberOfVideosInCluster++;
        }
        return numberOfVideosInCluster;
    }
}
