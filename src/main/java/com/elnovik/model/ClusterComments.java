/*
 * Holds a cluster's comments grouped per item and builds, on first use, one flat list of every
 * comment and reply: newest thread first, each reply right after its parent. Most public methods
 * call assureFlatten first. They then edit the per-item lists and the flat list together, so
 * positions they return index the flat list. User-posted entries are also kept in userComments,
 * which addCachedUserComments can restore. maxCommentsInCluster is a counter moved by adds and
 * removes and reset after reported comments are dropped.
 */
package com.elnovik.model;

import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.elnovik.extras.TagsManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ClusterComments {
    long clusterID;
    int maxCommentsInCluster;
    List<ItemComments> items;
    /**
     * Null until the first assureFlatten; after that it is edited in place and never rebuilt.
     */
    List<Comment> flatted;

    List<Comment> userComments;

    public long getClusterID() {
        return clusterID;
    }

    public List<ItemComments> getItems() {
        return items;
    }

    public int getMaxCommentsInCluster() {
        return maxCommentsInCluster;
    }

    public List<Comment> getAllComments() {
        assureFlatten();
        return flatted;
    }

    /**
     * pos indexes the flat list, so replies count as positions too.
     */
    public Comment getComment(int pos) {
        assureFlatten();
        return flatted.get(pos);
    }

    /**
     * Pools top-level comments from all items, sorts them newest first by Comment.compareTo, then
     * expands each into its depth-first thread. Example: A at time 100 with reply A1, and B at
     * time 200 with none, give B, A, A1.
     */
    private List<Comment> flatten() {
        flatted = new ArrayList<>();
        ArrayList<Comment> firstDepthOnly = new ArrayList<>();
        LogUtils.LOGI("Comment", " flatting " + clusterID);
        for (ItemComments item : items) {
            for (Comment cmt : item.comments) {
                // Stamps the item id on top-level comments so the loop below can pass it down to
                // their replies.
                cmt.setArticleId(item.itemID);
            }
            firstDepthOnly.addAll(item.comments);
        }
        Collections.sort(firstDepthOnly);
        for (Comment cmt : firstDepthOnly) {
            List<Comment> flat = cmt.flatten();
            for (Comment cmt2 : flat) {
                cmt2.setArticleId(cmt.getArticleId());
            }
            flatted.addAll(flat);
            LogUtils.LOGI("Comment", " added  " + flat.size() + " current size = " + flatted.size());
        }
        LogUtils.LOGI("Comment", " finished  " + clusterID + " " + flatted.size());

        for (int i = 0; i < flatted.size(); i++) {
            flatted.get(i).setClusterId(clusterID);
        }

        return flatted;
    }

    @Nullable
    public Comment getComment(long id) {
        assureFlatten();
        for (int i = 0; i < flatted.size(); i++) {
            Comment comment = flatted.get(i);
            if (comment.getId() == id) return comment;
        }
        return null;
    }

    public ItemComments getItemComments(long itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemID() == itemId) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * The new comment goes to the front of the flat list, so the returned position is always 0.
     * The item's own list gets it only if an item with itemId exists; the counter and userComments
     * change regardless.
     */
    public int addUserComment(Comment comment, long itemId) {
        assureFlatten();
        if (userComments == null) {
            userComments = new ArrayList<Comment>();
        }
        ItemComments itemComments = findItemComments(itemId);
        if (itemComments != null) {
            itemComments.addComment(comment);
        }
        comment.setClusterId(clusterID);
        comment.setArticleId(itemId);
        maxCommentsInCluster++;
        flatted.add(0, comment);
        userComments.add(comment);
        return flatted.indexOf(comment);
    }

    public List<Comment> getUserComments() {
        return userComments;
    }

    /**
     * Appends to the end of the flat list each cached comment not already there, matched by id
     * through Comment.equals. Duplicates are deleted from the given list itself, which then
     * becomes userComments. The counter and per-item lists are untouched, and null or empty input
     * changes nothing.
     */
    public void addCachedUserComments(List<Comment> userComments) {

        if (userComments == null || userComments.isEmpty()) {
            return;
        }

        assureFlatten();

        for (int i = 0; i < userComments.size(); i++) {
            if (!flatted.contains(userComments.get(i))) {
                flatted.add(userComments.get(i));
                LogUtils.LOGI(CommentsManager.TAG, "Added a cached user comments");
            } else {
                userComments.remove(i);
                // Steps back so the element shifted into slot i by the removal is not skipped.
                i--;
                LogUtils.LOGI(CommentsManager.TAG, "User comment existed, will be removed from cache");
            }
        }
        this.userComments = userComments;
    }

    public void assureFlatten() {
        if (flatted == null) flatted = flatten();
    }

    /**
     * Inserts the reply in the flat list right after its parent, so it shows as the parent's first
     * reply. If the parent is not in the flat list, indexOf gives -1 and the reply lands at
     * position 0.
     */
    public int addUserReply(Comment reply, Comment parent, long itemId) {
        assureFlatten();
        reply.setParent(parent);
        if (parent.replies == null)
            parent.replies = new ArrayList<Comment>();
        parent.replies.add(reply);
        if (userComments == null) {
            userComments = new ArrayList<>();
        }
        userComments.add(reply);
        // find comments with itemId
        ItemComments itemComments = findItemComments(itemId);
        if (itemComments != null) {
            // ItemComments.addReply appends only when the item holds a different object equal to
            // parent by id, so parent.replies does not get the reply twice.
            itemComments.addReply(reply, parent);
        }
        reply.setClusterId(clusterID);
        reply.setArticleId(itemId);
        maxCommentsInCluster++;
        flatted.add(findReplyPosition(parent), reply);
        return flatted.indexOf(reply);
    }

    private ItemComments findItemComments(long articleId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemID() == articleId) {
                return items.get(i);
            }
        }
        return null;
    }

    private int findReplyPosition(Comment parent) {
        int index = flatted.indexOf(parent);
        return ++index;
    }

    /**
     * Acts only when an item with the comment's article id exists. It then drops the comment and
     * all nested replies from the flat list, matched by id, and lowers the counter by their
     * number, e.g. 3 for a comment with two replies. Returns that number, or 0 when no item
     * matched.
     */
    public int remove(Comment comment) {
        int removed = 0;
        ItemComments itemComments = findItemComments(comment.getArticleId());
        if (itemComments != null) {
            removed = comment.count();
            if (userComments == null) {
                userComments = new ArrayList<>();
            }
            userComments.remove(comment);
            maxCommentsInCluster -= removed;
            assureFlatten();
            flatted.removeAll(comment.flatten());
        }
        return removed;
    }

    /**
     * Drops every flat entry whose metadata, looked up by comment id, is reported, then sets the
     * counter to the remaining flat size.
     */
    public void removeReportedComments(LongSparseArray<CommentMetadata> metadata) {
        assureFlatten();
        Iterator<Comment> iterator = flatted.iterator();
        while (iterator.hasNext()) {
            Comment comment = iterator.next();
            CommentMetadata commentMetadata = metadata.get(comment.getId());
            if (commentMetadata != null && commentMetadata.isReported()) {
                iterator.remove();
            }
        }
        maxCommentsInCluster = flatted.size();
    }

    /**
     * One item's top-level comments, each carrying its own replies, plus the tags counted for that
     * item.
     */
    public static class ItemComments implements Comparable<ItemComments> {
        long itemID;
        List<Comment> comments;
        List<Tag> tags;

        public long getItemID() {
            return itemID;
        }

        /**
         * Replies are included through Comment.count; a null list gives 0.
         */
        public int count() {
            int count = 0;
            if (comments != null)
                for (Comment comment : comments) {
                    count += comment.count();
                }
            return count;
        }

        public List<Comment> flatten() {
            ArrayList<Comment> flatted = new ArrayList<>();
            for (Comment comment : comments) {
                flatted.addAll(comment.flatten());
            }
            for (int i = 0; i < flatted.size(); i++) {
                flatted.get(i).setArticleId(itemID);
            }
            return flatted;
        }

        public void addReply(Comment reply, Comment parent) {
            int indexOf = comments.indexOf(parent);
            if (indexOf >= 0 && comments.get(indexOf) != parent) {
                comments.get(indexOf).replies.add(reply);
            }
        }

        public void addComment(Comment comment) {
            comments.add(comment);
        }

        /**
         * Items with no comments sort last. Otherwise the first comments are compared with
         * arguments swapped, so the item whose first comment is older comes first. First times 100
         * and 200 put the 100 item ahead.
         */
        @Override
        public int compareTo(ItemComments another) {
            if (another.comments.isEmpty() && comments.isEmpty()) {
                return 0;
            }
            if (comments.isEmpty()) {
                return 1;
            }
            if (another.comments.isEmpty()) {
                return -1;
            }

            return another.comments.get(0).compareTo(comments.get(0));
        }

        public List<Tag> getTags() {
            return tags;
        }

        /**
         * Only the stored copy found by Tag's equals is lowered; an absent tag is ignored.
         */
        public void cancelVote(Tag tag) {
            if (tags == null) tags = new ArrayList<>();
            if (tags.contains(tag)) {
                LogUtils.LOGI(TagsManager.TAG,"dec " +tag.getName());
                tags.get(tags.indexOf(tag)).count--;
            }
        }

        /**
         * Moves a vote: the stored copy of oldTag loses one and the stored copy of tag gains one.
         * A tag not yet listed has its own count raised before it is added, so a new tag at 0
         * enters with 1.
         */
        public void voteTag(Tag tag, Tag oldTag) {
            if (tags == null) tags = new ArrayList<>();
            if (tags.contains(oldTag)) {
                LogUtils.LOGI(TagsManager.TAG,"dec " +oldTag.getName());
                tags.get(tags.indexOf(oldTag)).count--;
            }

            if (tags.contains(tag)) {
                LogUtils.LOGI(TagsManager.TAG,"inc " +tag.getName());
                Tag t = tags.get(tags.indexOf(tag));
                t.count++;
            } else {
                tag.count ++;
                tags.add(tag);
            }
        }

        public void setTags(List<Tag> tags) {
            this.tags = tags;
        }
    }
}
