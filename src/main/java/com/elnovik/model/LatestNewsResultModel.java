/*
 * Holds a page of clusters and a maxResults value, both public fields.
 */
package com.elnovik.model;

import java.util.List;

public class LatestNewsResultModel {
    public List<Clusters> clusters;
    public int maxResults;

    public List<Clusters> getClusters() {
        return clusters;
    }

    public void setClusters(List<Clusters> listClusters) {
        this.clusters = listClusters;
    }

}
