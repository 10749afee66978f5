/*
 * Callbacks an item view uses to reach the screen that hosts it.
 */
package com.elnovik;

import com.elnovik.model.Comment;

public interface ItemViewActionListener {

    void readOnWeb();

    void onCommentReplyPressed(Comment comment);

    int currentPagerIndex();
}
