/*
 * Summary of a cluster's newest comment for a requested item, with a comment counter that inc and
 * dec change in place. voteTag and cancelVote have empty bodies, so calling them on this type
 * changes nothing.
 */
package com.elnovik.model;

public class LatestComment {
    long clusterID;
    long requestedItemID;
    Comment lastComment;
    int maxCommentsInCluster;

    public void setClusterID(long clusterID) {
        this.clusterID = clusterID;
    }

    public void setRequestedItemID(long requestedItemID) {
        this.requestedItemID = requestedItemID;
    }

    public void setLastComment(Comment lastComment) {
        this.lastComment = lastComment;
    }

    public void setMaxCommentsInCluster(int maxCommentsInCluster) {
        this.maxCommentsInCluster = maxCommentsInCluster;
    }

    public long getClusterID() {
        return clusterID;
    }

    public long getRequestedItemID() {
        return requestedItemID;
    }

    public Comment getLastComment() {
        return lastComment;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }

    public void inc() {
        maxCommentsInCluster++;
    }

    public void dec() {
        maxCommentsInCluster--;
    }

    /**
     * Lowers the counter by count, e.g. by a removed thread's size; nothing stops it from going
     * below zero.
     */
    public void dec(int count) {
        maxCommentsInCluster-=count;
    }

    public void voteTag(Tag tag, Tag oldTag) {
    }

    public void cancelVote(Tag tag) {
    }
}
