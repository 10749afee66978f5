/*
 * Stored row recording the user's vote or report on one comment, identified by comment id.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class CommentMetadata {
    /**
     * The values 1, 2 and 4 are distinct bits, but status holds one of them at a time. Each isX
     * test compares for equality, and upvote or downvote overwrites the whole status.
     */
    public static int STATUS_UPVOTED = 1;
    public static int STATUS_DOWNVOTED = 1<<1;
    public static int STATUS_REPORTED = 1<<2;

    @DatabaseField
    private long commentId;

    @DatabaseField
    private int status;

    @DatabaseField(generatedId=true)
    int id;

    public CommentMetadata() {

    }

    public CommentMetadata(long commentId, int status) {
        this.commentId = commentId;
        this.status = status;
    }

    public boolean isUpVoted() {
        return status == STATUS_UPVOTED;
    }

    public boolean isReported() {
        return status == STATUS_REPORTED;
    }

    public boolean isDownVoted() {
        return status == STATUS_DOWNVOTED;
    }

    public long getCommentId() {
        return commentId;
    }

    public void upvote() {
        this.status = STATUS_UPVOTED;
    }

    public void downvote() {
        this.status = STATUS_DOWNVOTED;
    }

    public int getId() {
        return id;
    }
}
