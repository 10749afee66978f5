/*
 * Lists the items of one cluster, loaded through ClusterDBAdapter by row id. For video clusters it
 * builds a fresh Clusters holding only the id, cluster id, read flag and the related items queried
 * with "0". Otherwise it filters the cluster's items against the source names from
 * SourceDBAdapter, adds a footer when the cluster reports blocked sources, and may start
 * GetSingleClusterTask. The task starts when fewer than maxItemsCount items remain, keyed by the
 * first item's id, and on success it swaps in the fetched cluster. Every getter reads items, which
 * is reassigned after a successful fetch or a footer tap, each time followed by
 * notifyDataSetChanged.
 */
package com.elnovik.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.j256.ormlite.dao.CloseableIterator;
import com.elnovik.R;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SourceListAdapter extends NewsListAdapter {

    /**
     * The rows shown; reassigned from mCluster by the constructor, the task callback and
     * showAllSotries.
     */
    private List<RelatedItems> items;
    /**
     * Inflated once and reused; addFooterView removes it before adding it, so it never appears
     * twice.
     */
    private LinearLayout mFooter;
    private ListView mListView;
    private Clusters mCluster;
    private boolean isVideo;
    private GetSingleClusterTask task;

    public SourceListAdapter(Context mContext, int clusterId, boolean isVideo, ListView listView) {
        // Hands the parent a Glide size provider for Photo loads.
        super(mContext, new ViewPreloadSizeProvider<Photo>());
        mListView = listView;
        isSourcesList = true;
        this.isVideo = isVideo;
        mFooter = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.list_footer_blocked_sources, null, false);
        if (isVideo) {
            mCluster = ClusterDBAdapter.getInstance(mContext)
                    .getClustersWithId(clusterId);
            // The read flag and cluster ID are copied out before mCluster is replaced by a new
            // Clusters.
            final boolean isRead = mCluster.isClusterRead();
            final long id = mCluster.getClusterID();
            mCluster = new Clusters();
            mCluster.setId(clusterId);
            mCluster.setClusterId(id);
            mCluster.setClusterRead(isRead);
            // Video items come straight from RelatedItemDBAdapter, with the cluster row id as text
            // and "0" as the second argument.
            List<RelatedItems> relatedItems = RelatedItemDBAdapter
                    .getInstance(mContext).getRelatedItemWhere(
                            String.valueOf(clusterId), "0");
            mCluster.setRelatedItems(relatedItems);
        } else {
            mCluster = ClusterDBAdapter.getInstance(mContext)
                    .getClustersWithId(clusterId);
            // The same set is captured by the task callback, so a fetched cluster is filtered
            // exactly as the local one was.
            final Set<String> blockedSources = new HashSet<String>(
                    SourceDBAdapter.getInstance(mContext).getAllSourcesNames());
            mCluster.setRelatedItems(null);
            mCluster.filterBlockedSources(blockedSources);
            if (mCluster.hasBlockedSources())
                addFooterView();
            LogUtils.LOGI(TAG, "Querying for cluster with id " + clusterId);
            // The network fetch runs only when the filtered local cluster has fewer items than
            // maxItemsCount.
            if (mCluster.getRelatedItems().size() < mCluster.maxItemsCount) {
                task = new GetSingleClusterTask(
                        new GetSingleClusterTask.GetSingleClusterTaskListener() {

                            @Override
                            public void onSuccess(Clusters result) {
                                // The fetched cluster replaces mCluster entirely, so it is
                                // filtered again, items is rebound and the footer is rebuilt with
                                // the new count.
                                mCluster = result;
                                mCluster.filterBlockedSources(blockedSources);
                                items = mCluster.getRelatedItems();
                                if (mCluster.hasBlockedSources())
                                    addFooterView();
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onError() {

                            }
                        }, mContext);
                RelatedItems firstItem;
                // With no items after filtering, the first item is read from the cluster's
                // relatedItem collection through a scroll-insensitive iterator.
                if (mCluster.getRelatedItems().isEmpty()) {
                    CloseableIterator<RelatedItems> closeableIterable = null;
                    try {
                        closeableIterable = mCluster.getRelatedItem()
                                .closeableIterator(ResultSet.TYPE_SCROLL_INSENSITIVE);
                        firstItem = closeableIterable.first();
                    } catch (SQLException e1) {
                        mCluster.setRelatedItems(null);
                        firstItem = mCluster.getRelatedItems().get(0);
                        e1.printStackTrace();
                    } finally {
                        // The iterator is closed in every case, including after a failed first().
                        if (closeableIterable != null)
                            try {
                                closeableIterable.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                    }
                } else {
                    firstItem = mCluster.getRelatedItems().get(0);
                }
                task.execute(firstItem.itemID);
            }
        }
        // Here items is the filtered local list; the task, if started, replaces it later.
        items = mCluster.getRelatedItems();
        init();
    }

    // Getters
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RelatedItems getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).itemID;
    }

    /**
     * Reads the row's position from its ViewHolder tag. When that position is within range and the
     * check passes, the stored hit count for the item's source rises by one, with a missing count
     * treated as 0, and an analytics event names the source.
     */
    private void updateSourceHitCount(View view) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final int iClickItemPosition = holder.position;

        if (mCluster.getRelatedItems().size() > iClickItemPosition) {
            final RelatedItems mRelatedItem = mCluster.getRelatedItems().get(
                    iClickItemPosition);
            if (!mRelatedItem.isSourceRead
                    && mRelatedItem != mCluster.getRelatedItems().get(
                    holder.position)) {
                final String source = mRelatedItem.associatedSource;
                Integer prevCount = SharedPreference
                        .getHitSourcesCount(source);
                if (prevCount == null)
                    prevCount = 0;
                SharedPreference.writeHitSourcesCount(source,
                        ++prevCount);
                AnalyticsManager.log(
                        "Item opened from more coverage view",
                        EventParameter.from("Source",
                                source));
            }
        }
    }

    @Override
    protected long[] getItemViewsIds() {
        final ArrayList<Long> ids = new ArrayList<Long>();
        final List<RelatedItems> list = mCluster.getRelatedItems();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isVideo())
                ids.add(list.get(i).getItemID());
        }
        long[] ret = new long[ids.size()];
        Iterator<Long> iterator = ids.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next().longValue();
        }
        return ret;
    }

    @Override
    protected Clusters getClusterByPosition(int position) {
        // Every row belongs to the same cluster, so position is ignored.
        return mCluster;
    }

    @Override
    public RelatedItems getItemByPosition(int position) {
        return getItem(position);
    }

    @Override
    public void updateReadItems(List<Long> readLaterIds,
                                HashMap<Long, boolean[]> readClustersMap) {
        // Read flags come from element 0 of each item's entry in the metadata read map; items
        // absent from the map keep their flag. Read-later is set or cleared on every non-null item
        // from readLaterIds.
        final HashMap<Long, boolean[]> readItemMap = ItemMetaDataDbAdapter
                .getInstance(mContext).getReadItemMap();
        for (RelatedItems item : items) {
            if (item != null) {
                if (readItemMap.containsKey(Long.valueOf(item.getItemID())))
                    item.setSourceRead(readItemMap.get(Long.valueOf(item
                            .getItemID()))[0]);
                if (readLaterIds.contains(item.getItemID())) {
                    item.setReadLater(true);
                } else {
                    item.setReadLater(false);
                }
            }
        }
        notifyDataSetChanged();
    }

    private void addFooterView() {
        // Removed first, so calls from both the constructor and the task callback don't stack two
        // footers.
        mListView.removeFooterView(mFooter);
        TextView top = (TextView) mFooter.findViewById(R.id.top);
        TextView mid = (TextView) mFooter.findViewById(R.id.middle);
        mFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllSotries();
            }
        });
        // Singular strings for exactly one blocked source; otherwise the count is formatted into
        // the plural text.
        if (mCluster.getBlockedSourcesCount() == 1) {
            top.setText(mContext
                    .getString(R.string.blocked_footer_top_text_single));
            mid.setText(mContext
                    .getString(R.string.blocked_footer_tap_here_single));
        } else {
            top.setText(mContext.getString(R.string.blocked_footer_top_text,
                    mCluster.getBlockedSourcesCount()));
            mid.setText(mContext
                    .getString(R.string.blocked_footer_tap_here));
        }
        mListView.addFooterView(mFooter);
    }

    /**
     * Removes the footer, resets the cluster's list with setRelatedItems(null) when relatedItem is
     * set, and rebinds items to the list the cluster then returns.
     */
    private void showAllSotries() {
        mListView.removeFooterView(mFooter);
        if (mCluster.relatedItem != null) {
            mCluster.setRelatedItems(null);
        }
        items = mCluster.getRelatedItems();
        notifyDataSetChanged();
    }
}
