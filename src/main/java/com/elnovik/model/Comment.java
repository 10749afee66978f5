/*
 * Comment node with its reply tree, vote counts and author details, plus the cluster and item it
 * belongs to. Equality and hashing use only the id, and ordering puts the newest time first.
 * ClusterComments relies on both to sort comments and to find them in its flat list. count and
 * flatten walk the reply tree recursively, and flatten also sets each reply's parent.
 */
package com.elnovik.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Comment implements Comparable<Comment> {
    /**
     * Result of the last flatten call; replaced on every call.
     */
    List<Comment> flatten;
    long id;
    long time;
    int upVotes;
    int downVotes;
    String displayName;
    String body;
    String authorNetwork;
    String authorNetworkID;
    List<Comment> replies;
    long clusterId;
    private Comment parent;
    long articleId;

    public String getBody() {
        return body;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public String getAuthorNetwork() {
        return authorNetwork;
    }

    public String getAuthorNetworkID() {
        return authorNetworkID;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    /**
     * This comment plus all nested replies. With replies A (no replies) and B (one reply), the
     * count is 1 + 1 + 2 = 4.
     */
    public int count() {
        if (replies == null || replies.isEmpty()) {
            return 1;
        } else {
            int count = 0;
            for (Comment comment : replies) {
                count += comment.count();
            }
            return count + 1;
        }

    }

    /**
     * Position 0 is this comment; other positions index the pre-order list from flatten. Throws
     * when pos is not below count().
     */
    public Comment getComment(int pos) {
        if (pos >= count())
            throw new RuntimeException("Size was " + count() + " but pos " + pos);
        if (pos == 0) return this;
        return flatten().get(pos);
    }

    /**
     * Pre-order walk: this comment first, then each reply's own thread in list order.
     */
    public List<Comment> flatten() {
        flatten = new ArrayList<>();
        flatten.add(this);
        if (replies != null) {
            for (Comment reply : replies) {
                reply.setParent(this);
                flatten.addAll(reply.flatten());
            }
        }
        return flatten;
    }

    public boolean isFacebook(){
        // Case-insensitive match; a null or empty network gives false.
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Facebook");
    }

    public boolean isTwitter(){
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Twitter");
    }

    public void incUpvote() {
        upVotes++;
    }

    public void incDownvote() {
        downVotes++;
    }

    public void decUpvote() {
        upVotes--;
    }

    public void decDownvote() {
        downVotes--;
    }

    public void setUpVotes(int upVotes) {
        this.upVotes = upVotes;
    }

    public void setDownVotes(int downVotes) {
        this.downVotes = downVotes;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAuthorNetworkID(String authorNetworkID) {
        this.authorNetworkID = authorNetworkID;
    }

    public void setAuthorNetwork(String authorNetwork) {
        this.authorNetwork = authorNetwork;
    }

    @Override
    public boolean equals(Object o) {
        // Comments with the same id are equal whatever their other fields hold.
        return o instanceof Comment && ((Comment) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int, consistent with equals.
        return (int) (id ^ (id >>> 32));
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    public Comment getParent() {
        return parent;
    }

    public boolean isReply() {
        return parent != null;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Later time sorts first: times 200 and 100 give diff 100, so -1 puts the 200 comment ahead.
     */
    @Override
    public int compareTo(Comment another) {
        long diff = getTime() - another.getTime();
        if (diff > 0) {
            return -1;
        }
        if (diff < 0) {
            return 1;
        }
        return 0;
    }
}
