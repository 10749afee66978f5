/*
 * Keeps per-item flags (read, read later) and a voted tag in ItemMetadata rows, separated by the
 * language of the current locale. Lookups by item, the upsert paths and the language-bound raw
 * queries filter on that language. Cluster queries, the cluster delete, the map builders,
 * voted-tag reads and initReadNewsLocale cover every language. Writers look up an existing row
 * first, then either create one or update the first match. Read-later ids are turned into
 * RelatedItems through RelatedItemDBAdapter, using the static context that getInstance stores.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Tag;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemMetaDataDbAdapter {

    /**
     * Assigned only in getInstance; the RelatedItems lookups pass it to RelatedItemDBAdapter.
     */
    private static Context context;
    private static OrmDatabaseHelper helper;
    private static ItemMetaDataDbAdapter instance;
    private LongSparseArray<String> votedTags;
    /**
     * Rebuilt in full by generateMap; each value is {read, readLater}.
     */
    private HashMap<Long, boolean[]> readClusterMap = new HashMap<>();
    private HashMap<Long, boolean[]> readItemsMap = new HashMap<>();

    /**
     * Each construction replaces the static helper that the singleton also uses.
     */
    public ItemMetaDataDbAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx);
    }


    public static ItemMetaDataDbAdapter getInstance(Context ctx) {
        if (instance == null) {
            context = ctx.getApplicationContext();
            instance = new ItemMetaDataDbAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Finds the row by cluster, item and current language. With no match, the given object is
     * stored as it is. Otherwise only one flag is copied onto the first match: read-later when
     * isFromReadLater is true, else read, and the other flag is left untouched. Example: for an
     * existing row with read true, a call with isFromReadLater true sets readLater and keeps read
     * true.
     */
    public void addReadItem(ItemMetadata readItem, boolean isFromReadLater) {
        try {
            List<ItemMetadata> metadata = getReadItemByClusterAndItemId(readItem.getClusterID(), readItem.getItemId());
            if (metadata == null || metadata.isEmpty()) {
                getHelper().getItemMetadataDao().create(readItem);
            } else {
                if (isFromReadLater) {
                    metadata.get(0).setReadLater(readItem.isReadLater());
                } else {
                    metadata.get(0).setRead(readItem.isRead());
                }
                updateMetadata(metadata.get(0));
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Upserts the active tag for an item in the current language; a null tag stores null, which
     * clears the vote. A new row gets only itemId, locale and activeTag set. Errors here are
     * printed but not sent to Crashlytics.
     */
    public void setTag(Tag tag, long itemId) {
        try {
            List<ItemMetadata> metadataList = getReadItemByItemId(itemId);
            if (metadataList == null || metadataList.isEmpty()) {
                ItemMetadata metadata = new ItemMetadata();
                metadata.itemId = itemId;
                metadata.locale = getCurrentLocale();
                metadata.activeTag = tag != null ? tag.getName() : null;
                getHelper().getItemMetadataDao().create(metadata);
            } else {
                ItemMetadata metadata = metadataList.get(0);
                metadata.setActiveTag(tag != null ? tag.getName() : null);
                updateMetadata(metadata);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private List<ItemMetadata> getReadItemByItemId(long itemId) {
        List<ItemMetadata> mReadNews = null;
        try {
            Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder =
                    readNewsDao.queryBuilder();
            // Matches on item and current language only, so one item can have a separate row per
            // language.
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("itemId", itemId).and().eq("locale", getCurrentLocale());

            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            mReadNews = readNewsDao.query(preparedQuery);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mReadNews;
    }

    /**
     * Sets isReadLater on every row of the cluster, in all languages, with a single UPDATE
     * statement and without loading any rows.
     */
    private void updateReadLaterWithClusterId(long clusterID, boolean readLater) {

        UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();

        // set the criteria WHERE clusterID = the given value

        Where<ItemMetadata, Integer> where = updateBuilder.where();
        try {
            where.eq("clusterID", clusterID);
            // update the read later column

            updateBuilder.updateColumnValue("isReadLater", readLater);

            // update the database

            getHelper().getItemMetadataDao().update(updateBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void updateMetadata(ItemMetadata metadata) {
        try {
            getHelper().getItemMetadataDao().update(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the query fails and an empty list when nothing matches; callers check for
     * both.
     */
    public List<ItemMetadata> getReadItemByClusterAndItemId(long clusterId, long itemId) {
        List<ItemMetadata> mReadNews = null;
        try {
            Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder =
                    readNewsDao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("clusterID", clusterId).and().eq("itemId", itemId).and().eq("locale", getCurrentLocale());

            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            mReadNews = readNewsDao.query(preparedQuery);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mReadNews;
    }


    /**
     * Not filtered by language, so rows of the cluster from every locale are returned.
     */
    public List<ItemMetadata> getReadItemByCluster(long clusterId) {
        List<ItemMetadata> mReadNews = null;
        try {
            Dao<ItemMetadata, Integer> readNewsDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> queryBuilder =
                    readNewsDao.queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            where.eq("clusterID", clusterId);

            PreparedQuery<ItemMetadata> preparedQuery = queryBuilder.prepare();
            mReadNews = readNewsDao.query(preparedQuery);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mReadNews;
    }

    public void deleteReadItem(ItemMetadata itemMetadata) {
        try {
            getHelper().getItemMetadataDao().delete(itemMetadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void deleteReadItemByClusterId(long clusterId) {
        try {
            DeleteBuilder<ItemMetadata, Integer> deleteBuilder = getHelper().getItemMetadataDao().deleteBuilder();
            // Deletes only those rows of the cluster that are marked read later; rows that are
            // only marked read remain.
            Where<ItemMetadata, Integer> where = deleteBuilder.where();
            where.eq("clusterID", clusterId);
            where.and().eq("isReadLater", true);
            getHelper().getItemMetadataDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Reloads the fields of the given object from its stored row, overwriting any unsaved changes.
     */
    public void refreshReadItem(ItemMetadata mItemMetadata) {
        try {
            getHelper().getItemMetadataDao().refresh(mItemMetadata);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<ItemMetadata> getAllReadNews() {
        List<ItemMetadata> mList = null;
        try {
            mList = getHelper().getItemMetadataDao().queryForAll();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mList;
    }

    /**
     * Reads every row in all languages, after emptying both maps so that deleted rows do not
     * linger. When several rows share a cluster id (or item id), the row later in the query result
     * wins. Example: rows (cluster 5, read) then (cluster 5, read later) leave 5 mapped to {false,
     * true}.
     */
    public void generateMap() {
        readClusterMap.clear();
        readItemsMap.clear();
        List<ItemMetadata> readCluster = getAllReadNews();
        if (readCluster != null && !readCluster.isEmpty()) {
            for (ItemMetadata itemMetadata : readCluster) {
                readClusterMap.put(itemMetadata.getClusterID(), new boolean[]{itemMetadata.isRead(), itemMetadata.isReadLater()});
                readItemsMap.put(itemMetadata.getItemId(), new boolean[]{itemMetadata.isRead(), itemMetadata.isReadLater()});
            }
        }
    }

    /**
     * @return Map containing clusterId as key and readFlag (boolean array read and later) as value
     */
    public HashMap<Long, boolean[]> getReadClusterMap() {
        // Each call runs a full table query and returns the same map object, so a map a caller
        // holds changes on the next call to either getter.
        generateMap();
        return readClusterMap;
    }

    /**
     * @return Map containing itemId as key and readFlag (boolean array read and later) as value
     */
    public HashMap<Long, boolean[]> getReadItemMap() {
        generateMap();
        return readItemsMap;
    }


    public List<RelatedItems> getReadLaterItems() {
        List<RelatedItems> mItems = new ArrayList<>();
        // The language is bound to the ? placeholder; each result row is a string array whose
        // first entry is the itemId.
        String query = "select itemId from ItemMetadata where isReadLater = 1 and locale = ?";
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        try {

            GenericRawResults<String[]> rawResults = itemMetadataDao.queryRaw(query, getCurrentLocale());
            List<String[]> itemsIds = rawResults.getResults();
            for (String[] id : itemsIds) {
                // The id is parsed as an int here, while the id-list methods below parse it as a
                // long; items that RelatedItemDBAdapter does not return are skipped.
                RelatedItems item = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId(Integer.valueOf(id[0]));
                if (item != null) {
                    mItems.add(item);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }

    public List<Long> getReadLaterItemsIds() {
        List<Long> mItems = new ArrayList<>();
        String query = "select itemId from ItemMetadata where isReadLater = 1 and locale = ?";
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        try {
            GenericRawResults<String[]> rawResults = itemMetadataDao.queryRaw(query, getCurrentLocale());
            List<String[]> itemsIds = rawResults.getResults();
            for (String[] ss : itemsIds) {
                mItems.add(Long.valueOf(ss[0]));
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }

    public List<Long> getReadItemsIds() {
        List<Long> mItems = new ArrayList<>();
        String query = "select itemId from ItemMetadata where isRead = 1 and locale = ?";
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        try {
            GenericRawResults<String[]> rawResults = itemMetadataDao.queryRaw(query, getCurrentLocale());
            List<String[]> itemsIds = rawResults.getResults();
            for (String[] ss : itemsIds) {
                mItems.add(Long.valueOf(ss[0]));
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }

    public List<Long> getReadLaterClustersIds() {
        List<Long> mItems = new ArrayList<>();
        // There is no DISTINCT, so a cluster id comes back once per matching item row and can
        // repeat.
        String query = "select clusterID from ItemMetadata where isReadLater = 1 and locale = ?";
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        try {
            GenericRawResults<String[]> rawResults = itemMetadataDao.queryRaw(query, getCurrentLocale());
            List<String[]> itemsIds = rawResults.getResults();
            for (String[] ss : itemsIds) {
                mItems.add(Long.valueOf(ss[0]));
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }

    public List<Long> getAllReadLaterClustersIds() {
        List<Long> mItems = new ArrayList<>();
        // Same as getReadLaterClustersIds but across all languages.
        String query = "select clusterID from ItemMetadata where isReadLater = 1";
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        try {
            GenericRawResults<String[]> rawResults = itemMetadataDao.queryRaw(query);
            List<String[]> itemsIds = rawResults.getResults();
            for (String[] ss : itemsIds) {
                mItems.add(Long.valueOf(ss[0]));
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }

    /**
     * Maps a null or empty language to the empty string, so the queries always bind a non-null
     * value.
     */
    private String getCurrentLocale() {
        String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        if(TextUtils.isEmpty(lang)){
            lang = "";
        }
        return lang;
    }

    /**
     * Has no where clause, so it overwrites the locale of every row with def.
     */
    public void initReadNewsLocale(String def) {
        try {
            UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();
            updateBuilder.updateColumnValue("locale", def);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<RelatedItems> getAllReadLaterItems() {

        List<RelatedItems> mItems = new ArrayList<>();
        // Same lookup as getReadLaterItems but without the language filter.
        String query = "select itemId from ItemMetadata where isReadLater = 1";
        Dao<ItemMetadata, Integer> itemMetadataDao = getHelper().getItemMetadataDao();
        try {

            GenericRawResults<String[]> rawResults = itemMetadataDao.queryRaw(query);
            List<String[]> itemsIds = rawResults.getResults();
            for (String[] id : itemsIds) {
                RelatedItems item = RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId(Integer.valueOf(id[0]));
                if (item != null) {
                    mItems.add(item);
                }
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mItems;
    }

    /**
     * Builds a fresh array on each call and also keeps it in votedTags. Rows from all languages
     * are included, so an item tagged in two languages keeps whichever row comes last.
     */
    public LongSparseArray<String> getVotedTags() {
        votedTags = new LongSparseArray<>();
        try {
            Dao<ItemMetadata, Integer> metadataDao = getHelper().getItemMetadataDao();
            QueryBuilder<ItemMetadata, Integer> builder = metadataDao.queryBuilder();
            builder.where().isNotNull("activeTag");
            List<ItemMetadata> metadatas = metadataDao.query(builder.prepare());
            for (ItemMetadata metadata : metadatas) {
                votedTags.put(metadata.itemId, metadata.activeTag);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return votedTags;
    }

    /**
     * First sets activeTag to null on every row in all languages, passing the null through a
     * SelectArg. Then each tag is applied with setTag under the current language, which creates
     * rows where none exist. A null list leaves every tag cleared, and if clearing fails no tags
     * are applied.
     */
    public void setVotedTags(List<Tag> tags) {
        try {
            UpdateBuilder<ItemMetadata, Integer> updateBuilder = getHelper().getItemMetadataDao().updateBuilder();
            SelectArg arg = new SelectArg();
            arg.setValue(null);
            updateBuilder.updateColumnValue("activeTag", arg);
            updateBuilder.update();
            if (tags != null) {
                for (Tag tag : tags) {
                    setTag(tag, tag.getItemId());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
