/*
 * One click handler serves several article action icons and dispatches on the clicked view's id:
 * more coverage or videos, toggling read-later, reading on the web, or sharing. Instances come
 * only from the nested Builder, which copies its settings into the fields. The context is cast to
 * Activity to start any intent a branch produced, and to FragmentActivity for sharing. So in those
 * branches it must be an activity of that kind.
 */
package com.elnovik.viewadapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.NetworkUtil;

public class ArticleOptionsListener implements View.OnClickListener {
    private Clusters mCluster;
    private RelatedItems mItem;
    private Context mContext;
    private OnReadLaterChangedListener listener;
    private ItemViewActionListener itemViewActionListener;
    private String mShareTag;

    private ArticleOptionsListener(Builder builder) {
        mContext = builder.context;
        mCluster = builder.cluster;
        mItem = builder.item;
        mShareTag = builder.tag;
        itemViewActionListener = builder.webListener;
        listener = builder.listener;

        // With no cluster given, the item's clusters are used, so the item must be set in that
        // case or construction throws a NullPointerException.
        if (mCluster == null) {
            mCluster = mItem.clusters;
        }
    }

    @Override
    public void onClick(View v) {
        boolean toMoreVideos;
        Intent intent = null;
        int viewId = v.getId();
        // Sources and videos icons share one path; the flag alone selects whether the coverage
        // screen opens on videos.
        if (viewId == R.id.imageViewSourcesIcon || viewId == R.id.imageViewVideosIcon) {
            toMoreVideos = viewId == R.id.imageViewVideosIcon;
            intent = CommonUtilities.goToMoreCoverage(mContext, toMoreVideos, mCluster);
        } else if (viewId == R.id.imageViewReadLaterIcon) {
            // unreadLater holds the inverse of the new state: an item not yet saved gives false
            // and is saved, a saved item gives true and is removed.
            boolean unreadLater;
            if (!mItem.isReadLater()) {
                unreadLater = false;
                // The icon's selected state is flipped here so it matches the saved state without
                // a rebind.
                v.setSelected(true);
                CommonUtilities.saveReadLater(mContext, unreadLater, mItem);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.article_marked_as_read_later), Toast.LENGTH_SHORT).show();
            } else {
                unreadLater = true;
                v.setSelected(false);
                CommonUtilities.saveReadLater(mContext, unreadLater, mItem);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.article_removed_from_read_later), Toast.LENGTH_SHORT).show();
            }

            if (listener != null) {
                // The listener gets the new read-later state; for example, an item not previously
                // saved yields unreadLater false, so onChanged(true, itemId) is called.
                listener.onChanged(!unreadLater, mItem.getItemID());
            }
        } else if (viewId == R.id.imageViewWebviewIcon || viewId == R.id.containerReadOnSite) {
            if (NetworkUtil.isNetworkAvailable(mContext)) {
                // The article is marked as read only when a network is available, before either
                // way of opening it.
                CommonUtilities.markArticleAsRead(mContext, mItem);
                AnalyticsManager.log("Item opened in web view");
                // A web listener, when set, takes over reading and no intent is produced;
                // otherwise readArticle's intent is started at the end of onClick.
                if (itemViewActionListener != null) {
                    itemViewActionListener.readOnWeb();
                } else {
                    intent = CommonUtilities.readArticle(mContext, mItem);
                }
            } else {
                // Offline, the user only sees a toast and the event is logged; nothing is marked
                // or opened.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.check_internet_connection_), Toast.LENGTH_LONG).show();
                AnalyticsManager.log("Network error reported");
            }
        } else if (viewId == R.id.imageViewShareIcon) {
            // Sharing requires the context to be a FragmentActivity; any other context makes this
            // cast throw.
            FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
            CommonUtilities.shareArticle(mContext, fm, mItem, mShareTag);
        }
        // Only the coverage branch and the read-on-site branch without a web listener set an
        // intent, which is started for a result with a shared request code.
        if (intent != null) {
            ((Activity) mContext).startActivityForResult(intent, Constants.ACTIVITY_REQ_CODE);
        }
    }

    public interface OnReadLaterChangedListener {

        /**
         * markAsReadLater is true when the article has just been saved and false when it was
         * removed.
         */
        void onChanged(boolean markAsReadLater, long articleID);
    }

    /**
     * Every setter is optional and returns the builder for chaining; build performs no checks, so
     * required values depend on which icons are clicked.
     */
    public static class Builder {
        private Context context;
        private Clusters cluster;
        private OnReadLaterChangedListener listener;
        private RelatedItems item;
        private ItemViewActionListener webListener;
        private String tag;

        public Builder from(Context context) {
            this.context = context;
            return this;
        }

        public Builder cluster(Clusters cluster) {
            this.cluster = cluster;
            return this;
        }

        public Builder item(RelatedItems item) {
            this.item = item;
            return this;
        }

        public Builder readLaterListener(OnReadLaterChangedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder readOnWebListener(ItemViewActionListener listener) {
            this.webListener = listener;
            return this;
        }
        
        public Builder shareTag(String tag){
            this.tag = tag;
            return this;
        }

        public ArticleOptionsListener build() {
            return new ArticleOptionsListener(this);
        }
    }
}
