/*
 * Stores news clusters, their related items and those items' images in a local ORMLite database
 * through one shared helper. Single-row calls go straight to the clusters DAO. storeClusters
 * upserts whole batches by first loading maps from server ids to row ids. clearDatabase prunes
 * everything not tied to read-later content. Almost every method catches SQLException, prints it
 * and returns a default, so callers see null, empty or false rather than an error.
 */
package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

public class ClusterDBAdapter {

    /**
     * The adapter, its helper and the application context are static and shared by every caller.
     * getInstance must run before any method that uses context, such as storeClusters or
     * clearDatabase.
     */
    private static ClusterDBAdapter instance = null;
    //database helper
    private static OrmDatabaseHelper helper = null;
    private static Context context;

    /**
     * Get instance of ClusterDBAdapter
     *
     * @param ctx The context calling
     * @return The shared adapter
     */
    public static ClusterDBAdapter getInstance(Context ctx) {
        // Stores the application context rather than the caller's, so the static field does not
        // hold on to an activity. The first call wins and later contexts are ignored.
        if (instance == null) {
            context = ctx.getApplicationContext();
            instance = new ClusterDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each construction replaces the static helper shared with any existing instance.
     */
    public ClusterDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx);
    }

    /**
     * Get helper class to interact with database
     *
     * @return Database helper
     */
    private OrmDatabaseHelper getHelper() {
        return helper;
    }


    /**
     * Adds a single entry into the database
     */
    public void addCluster(Clusters cluster) {
        try {
            // Inserts a new row; a failing insert is only printed, not reported to the caller.
            getHelper().getClustersDao().create(cluster);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update cluster object in the local db
     */
    public void updateCluster(Clusters mClusters) {
        try {
            getHelper().getClustersDao().update(mClusters);
            LogUtils.LOGI("DB total items", mClusters.getId() + "has updated");
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Mark the cluster with the given cluster id as read in the local db
     */
    public void markClusterRead(long clusterId) {
        try {
            // Sets isClusterRead on every row whose clusterID matches, without loading the rows.
            UpdateBuilder<Clusters, Integer> b = getHelper().getClustersDao().updateBuilder();
            b.updateColumnValue("isClusterRead", true);
            b.where().eq("clusterID", clusterId);
            PreparedUpdate<Clusters> preparedUpdate = b.prepare();
            getHelper().getClustersDao().update(preparedUpdate);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Delete cluster object from the local db
     *
     */
    public void deleteCluster(Clusters cluster) {
        try {
            getHelper().getClustersDao().delete(cluster);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     *  delete the cluster with the given id from local db for that topic
     */
    public void deleteClustersByTopic(long clusterId, String selectedTopic, int ClusterId) {
        try {

            // The topic is bound through a SelectArg whose value is read when the statement runs,
            // so setting it after building the where clause still takes effect.
            SelectArg topicArgs = new SelectArg();
            DeleteBuilder<Clusters, Integer> deleteBuilder =
                    getHelper().getClustersDao().deleteBuilder();
            deleteBuilder.where().eq("selectedTopicName", topicArgs).and().eq("clusterID", clusterId);
            topicArgs.setValue(selectedTopic);
            PreparedDelete<Clusters> preparedDelete = deleteBuilder.prepare() ;
            getHelper().getClustersDao().delete(preparedDelete);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh cluster object in the local db
     */
    public void refreshCluster(Clusters mClusters) {
        try {
            // Reloads the object's fields from its stored row, matched by its id.
            getHelper().getClustersDao().refresh(mClusters);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the cluster with the given database id
     */
    public Clusters getClustersWithId(int id) {
        Clusters mClusters = null;
        try {
            // Looks up by database row id, not by clusterID. Returns null when the row is absent
            // or on error.
            mClusters = getHelper().getClustersDao().queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mClusters;
    }

    /**
     * Get all cluster from DB for corresponding Topic
     */
    public List<Clusters> getAllClustersByTopic(String selectedTopic , boolean fromDelete) {
        // With fromDelete true, only the topic filter applies and blockedTopics stays null, so the
        // in-memory pass does nothing. Otherwise, rows whose topicName is blocked are excluded in
        // SQL, and removeBlockedClusters also drops clusters filed under a blocked topic. Returns
        // null if the query fails.
        List<Clusters> query_results = null;
        Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> qb =
                clusterDao.queryBuilder();
        List<SelectArg> blockedArgs = new ArrayList<>();
        SelectArg topicsArgs = new SelectArg();
        topicsArgs.setValue(selectedTopic);
        Where<Clusters, Integer> where = qb.where();
        try {
            List<String> blockedTopics = null ;
            if(fromDelete) {
                where.eq("selectedTopicName", topicsArgs);

            } else {
                blockedTopics = TopicDBAdapter.getInstance(context).getBlockedTopicName();
                for (String topic : blockedTopics) {
                    blockedArgs.add(new SelectArg(topic));
                }
                where.eq("selectedTopicName", topicsArgs).and().notIn("topicName", blockedArgs);
            }
            query_results = clusterDao.query(qb.prepare());
            query_results = removeBlockedClusters(query_results , blockedTopics);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return query_results;
    }

    /*
     * Query the database with list of supplied cluster ids
     */
    public List<Clusters> getClustersByIds(List<Long> clusterIds) {
        // Returns an empty list when the query fails or no id matches.
        List<Clusters> query_results = new ArrayList<>();
        Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> qb =
                clusterDao.queryBuilder();
        Where<Clusters, Integer> where = qb.where();
        try {
            where.in("clusterID", clusterIds);
            query_results = where.query();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return query_results;
    }

    /**
     * Filters the list in place and returns that same list; null, empty or no blocked topics
     * return it unchanged. Copying the topics into a HashSet makes each lookup constant time.
     */
    private static  List<Clusters> removeBlockedClusters(List<Clusters> query_results, List<String> blockedTopics ) {
        if(query_results == null || query_results.isEmpty() || blockedTopics == null || blockedTopics.isEmpty()) {
            return query_results ;
        }

        HashSet<String> set = new HashSet<>(blockedTopics);

        ListIterator<Clusters> iter = query_results.listIterator();

        while (iter.hasNext()) {
            if(isClusterBlocked(iter.next() , set)) {
                iter.remove();
            }
        }

        return query_results ;
    }


    /**
     * A cluster is blocked when any filed-under entry's get_1 value is in the set. For example,
     * entries a and b with the set {b} give true, while no entries or an empty set give false.
     */
    public static boolean isClusterBlocked(Clusters cluster , Set<String> blockedTopics) {
        boolean blocked = false ;
        if(blockedTopics == null || blockedTopics.isEmpty() ){
            return blocked ;
        }

        // checking blocked or not
        List<Clusters.FileUnder> filedUnder = cluster.getFiledUnder();
        if(filedUnder == null || filedUnder.isEmpty()){
            return blocked;
        }
        for(Clusters.FileUnder cur :  filedUnder) {
            if (blockedTopics.contains(cur.get_1())) {
                blocked = true;
                break;
            }
        }

        return blocked ;
    }

    /*
     * Query the database with list of supplied cluster ids and
     * drop duplicate clusters with the same cluster id
     */
    public List<Clusters> getClustersByIdsWithBlockedTopics(List<String> strClusterIds) {
        // Applies no topic filter. It keeps the first row for each clusterID in query order,
        // because TreeSet.add returns false for an id seen before; for example, ids 5, 5, 7 give
        // 5, 7. Returns an empty list on error.
        List<Clusters> mClusters = new ArrayList<>();
        Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
        QueryBuilder<Clusters, Integer> qb =
                clusterDao.queryBuilder();
        Where<Clusters, Integer> where = qb.where();
        try {
            where.in("clusterID", strClusterIds);
            mClusters = clusterDao.query(qb.prepare());
            if (mClusters.size() > 0) {
                TreeSet<Long> existingIDs = new TreeSet<>();
                ListIterator<Clusters> iter = mClusters.listIterator();
                while (iter.hasNext()) {
                    if (!existingIDs.add(iter.next().clusterID)) {
                        iter.remove();
                    }
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mClusters;
    }

    /**
     * Check if clusters are available
     */
    public boolean isClustersAvailable(String mSelectedTopic) {

        // Counts the rows for the topic without loading them. A failed count leaves size at 0, so
        // an error reads as no clusters.
        boolean isAvailable = true;
        long size = 0;
        try {
            Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
            QueryBuilder<Clusters, Integer> qb =
                    clusterDao.queryBuilder();
            Where<Clusters, Integer> where = qb.where();
            where.eq("selectedTopicName", mSelectedTopic);
            qb.setCountOf(true);
            // countOf needs a builder in count mode, hence setCountOf(true) on the line before.
            size = getHelper().getClustersDao().countOf(qb.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        if (size <= 0) {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Store clusters in db. If cluster is not there insert else update
     *
     * @param topicClusters clusters to store
     */
    public void storeClusters(final List<Clusters> topicClusters, final String selectedTopic) {
        LogUtils.LOGI("TASK", " DB STORE");
        final List<RelatedItems> allRelatedItems = new ArrayList<>();

        // Both maps link a server id to a local row id, so each incoming cluster or item is
        // updated in place instead of being inserted twice.
        final Map<Long, Integer> existingClusters = getExistingIds();

        final Map<Long, Integer> existingRelatedItems = RelatedItemDBAdapter.getInstance(context).getExistingIds();

        try {

            // Read flags are keyed by item id. The first element of each array is copied into
            // sourceRead, and unknown items are marked unread.
            final HashMap<Long, boolean[]> readItem = ItemMetaDataDbAdapter.getInstance(
                    ElnoVikApplication.getinstance().getActivityContext()).getReadItemMap();
            LogUtils.LOGI("TASK", " COUNT "+getHelper().getClustersDao().countOf()) ;
            // callBatchTasks groups all the upserts into one batch. Each cluster is written before
            // its related items, so items can point to it through setClusters.
            getHelper().getClustersDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Clusters mCluster : topicClusters) {

                        // A known clusterID gets its old row id, so update overwrites that row;
                        // otherwise create inserts a new one.
                        if (existingClusters.containsKey(mCluster.getClusterID())) {
                            int id = existingClusters.get(mCluster.getClusterID());
                            mCluster.setId(id);
                            getHelper().getClustersDao().update(mCluster);

                        } else {
                            getHelper().getClustersDao().create(mCluster);
                        }


                        for (RelatedItems item : mCluster.getRelatedItems()) {
                            item.setClusters(mCluster);
                            if (readItem.containsKey(item.getItemID())) {
                                final boolean[] values = readItem.get(item.getItemID());
                                item.setSourceRead(values[0]);
                            } else {
                                item.setSourceRead(false);
                            }
                            if (existingRelatedItems.containsKey(item.getItemID())) {
                                int id = existingRelatedItems.get(item.getItemID());
                                item.setId(id);
                                getHelper().getRelatedItemsDao().update(item);
                            } else {
                                getHelper().getRelatedItemsDao().create(item);
                                // Only newly created items are collected, so each item's images
                                // are added once and not again when the item is later updated.
                                allRelatedItems.add(item);
                            }
                        }
                    }
                    return null;
                }
            });

            // A second batch adds one Images row per extra image name of each new item. Items with
            // a null list are skipped.
            getHelper().getClustersDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (RelatedItems item : allRelatedItems) {
                        List<String> images = item.getMoreImageNames();
                        if (images != null) {
                            for (String img : images) {
                                Images mImage = new Images();
                                mImage.setImage(img);
                                mImage.setRelatedItem(item);
                                getHelper().getImagesDao().create(mImage);
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Any failure, including one inside either batch, is printed and swallowed, so callers
            // cannot tell whether the store finished.
            e.printStackTrace();
        }

    }

    /**
     * Store clusters in db. If cluster is not there insert else update
     *
     * @param topicClusters clusters to store
     */
    public void refreshClusters(final List<Clusters> topicClusters, final String selectedTopic) {
        // Same as storeClusters: existing rows are updated and new ones inserted.
        storeClusters(topicClusters, selectedTopic);
    }

    /**
     * Keeps read-later content and deletes the rest in three steps. First it deletes clusters not
     * flagged isReadLater, then related items whose cluster is not a read-later cluster, then
     * images whose item does not belong to a cluster holding a read-later item. Both keep lists
     * are built from stored data before anything is deleted.
     */
    public void clearDatabase() {
       long start = System.currentTimeMillis();
        List<RelatedItems> readLaterItems = ItemMetaDataDbAdapter.getInstance(context)
                .getAllReadLaterItems();
        final ArrayList<RelatedItems> itemsToKeep = new ArrayList<>();
        for (RelatedItems item : readLaterItems) {
            Clusters itemCluster = item.clusters;
            // Items whose cluster link or item list is null add nothing to the keep list.
            if(itemCluster != null) {
                List<RelatedItems> mlist = itemCluster.getRelatedItems() ;
                if(mlist != null) {
                    itemsToKeep.addAll(mlist) ;
                }
            }
        }
        List<Long> readLaterClusterIds = ItemMetaDataDbAdapter.getInstance(context)
                .getAllReadLaterClustersIds();
        final List<Clusters> clustersToKeep = getClustersByIds(readLaterClusterIds);
        try {
            DeleteBuilder<Clusters, Integer> deleteBuilder = getHelper().getClustersDao().deleteBuilder();
            // Clusters with isReadLater true survive this step whether or not they appear in
            // clustersToKeep.
            deleteBuilder.where().eq("isReadLater", false);
            PreparedDelete<Clusters> prepareDelete = deleteBuilder.prepare();
            int rowsDeleted = getHelper().getClustersDao().delete(prepareDelete);
            LogUtils.LOGI("TASK DB" , "Total clusters deleted "+rowsDeleted);
            LogUtils.LOGI("TASK DB" , "Total clusters left "+getHelper().getClustersDao().countOf());

            DeleteBuilder<RelatedItems, Integer> deleteBuilder2 = getHelper().getRelatedItemsDao().deleteBuilder();
            deleteBuilder2.where().notIn("clusters_id", clustersToKeep);
            PreparedDelete<RelatedItems> prepareDelete2 = deleteBuilder2.prepare();
            rowsDeleted = getHelper().getRelatedItemsDao().delete(prepareDelete2);
            LogUtils.LOGI("TASK DB" , "Total items deleted "+rowsDeleted);
            LogUtils.LOGI("TASK DB" , "Total items left "+getHelper().getRelatedItemsDao().countOf());


            DeleteBuilder<Images, Integer> deleteBuilder3 = getHelper().getImagesDao().deleteBuilder();
            // Images survive only if their item is in itemsToKeep. That list holds every item of a
            // kept cluster, not just the read-later ones.
            deleteBuilder3.where().notIn("relatedItems_id", itemsToKeep);
            PreparedDelete<Images> prepareDelete3 = deleteBuilder3.prepare();
            rowsDeleted = getHelper().getImagesDao().delete(prepareDelete3);
            LogUtils.LOGI("TASK DB" , "Total images deleted "+rowsDeleted);
            LogUtils.LOGI("TASK DB" , "Total images left "+getHelper().getImagesDao().countOf());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        long end = System.currentTimeMillis();
        LogUtils.LOGI("TASK DB" , "Total delete time "+(end-start)) ;

    }

    /**
     * Update related items to Cluster
     *
     * @param relatedItem RelatedItems to update
     * @param mCluster    cluster to update
     */
    public void updateRelatedItems(List<RelatedItems> relatedItem, Clusters mCluster) {
        // Delegates to RelatedItemDBAdapter, which relies on the context set by getInstance.
        RelatedItemDBAdapter.getInstance(context)
                .storeRelatedItems(relatedItem, mCluster);
    }

    /**
     * Selects only clusterID and id to keep the query light. If rows share a clusterID, the last
     * one read wins. A failed query gives an empty map.
     */
    public Map<Long, Integer> getExistingIds() {
        Dao<Clusters, Integer> clusterDao = getHelper().getClustersDao();
        List<Clusters> list = new ArrayList<>() ;

        try {
            QueryBuilder<Clusters, Integer> qb = clusterDao.queryBuilder();
            qb.selectColumns("clusterID" , "id");
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Map<Long, Integer> ids = new HashMap<>();
        for (Clusters clusters:list) {
            ids.put(clusters.getClusterID(),clusters.getId());
        }
        return ids;

    }


}
