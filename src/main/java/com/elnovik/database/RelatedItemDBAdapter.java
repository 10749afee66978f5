/*
 * Stores and reads related items and their images through an OrmDatabaseHelper, with one shared
 * adapter handed out by getInstance. Writes go through the helper's RelatedItems and Images DAOs.
 * storeRelatedItems ties a batch to a cluster and copies each item's read flag from
 * ItemMetaDataDbAdapter's map, then saves the item followed by its image rows. Query failures are
 * printed and, except in getExistingIds, reported to Crashlytics; callers receive null or an empty
 * collection instead of an exception.
 */
package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatedItemDBAdapter {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static RelatedItemDBAdapter instance = null;
    /**
     * Static, so it is shared by every instance; each constructor call replaces it with a new
     * helper.
     */
    private static OrmDatabaseHelper helper;
    private static Context context;

    public static RelatedItemDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            // Only the application context is kept, so no shorter-lived context passed in is
            // retained.
            instance = new RelatedItemDBAdapter(ctx.getApplicationContext());
            context = ctx.getApplicationContext();
        }
        return instance;
    }

    public RelatedItemDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void addRelatedItem(RelatedItems relatedItem) {
        try {
            getHelper().getRelatedItemsDao().create(relatedItem);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }


    public void updateRelatedItem(RelatedItems relatedItem) {
        try {
            getHelper().getRelatedItemsDao().update(relatedItem);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void updateWishItem(RelatedItems item) {

        try {
            getHelper().getRelatedItemsDao().update(item);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Deletes every row whose itemID is in the list with one prepared DELETE ... IN statement and
     * logs how many rows were removed.
     */
    public void deleteRelatedItemWhere(List<Long> listOfItemID) {
        try {
            Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
            DeleteBuilder<RelatedItems, Integer> deleteBuilder = relatedItemsDao.deleteBuilder();

            deleteBuilder.where().in("itemID", listOfItemID);
            int deletedNum = relatedItemsDao.delete(deleteBuilder.prepare());
            LogUtils.LOGI("Total items deleted", " " + deletedNum);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Looks up by the table's primary key, unlike getRelatedItemsWithServerId which matches the
     * itemID column; returns null when there is no such row or the query fails.
     */
    public RelatedItems getRelatedItemsWithId(int id) {
        RelatedItems item = null;
        try {
            item = getHelper().getRelatedItemsDao().queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Returns the first row whose itemID equals the argument, or null if none matches or the query
     * fails.
     */
    public RelatedItems getRelatedItemsWithServerId(int itemId) {
        List<RelatedItems> items = null;
        RelatedItems item = null;
        Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
        QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsDao.queryBuilder();
        Where<RelatedItems, Integer> where = queryBuilder.where();
        try {
            where.eq("itemID", itemId);
            items = relatedItemsDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        if (items != null && items.size() > 0) {
            item = items.get(0);
        }
        return item;
    }

    /**
     * Rows of the given cluster whose durationSeconds is greater than the given value, with both
     * values passed as strings; null when the query fails.
     */
    public List<RelatedItems> getRelatedItemWhere(String clusterId, String durationSeconds) {
        List<RelatedItems> relatedItemsList = null;
        Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
        QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsDao.queryBuilder();

        Where<RelatedItems, Integer> where = queryBuilder.where();
        try {
            where.eq("clusters_id", clusterId);
            where.and();
            where.gt("durationSeconds", durationSeconds);
            relatedItemsList = relatedItemsDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return relatedItemsList;
    }

    /**
     * Only the itemID column is selected, so the returned objects carry nothing else; the result
     * holds one entry per row, duplicates included, and is empty on failure.
     */
    public List<Long> getExistingRelatedItemsIds() {
        List<Long> listOfIDs = new ArrayList<>();
        List<RelatedItems> itemsList = new ArrayList<>();

        Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
        QueryBuilder<RelatedItems, Integer> queryBuilder = relatedItemsDao.queryBuilder();
        queryBuilder.selectColumns("itemID");

        try {
            itemsList = relatedItemsDao.query(queryBuilder.prepare());

            for (RelatedItems singleRelatedItem : itemsList) {
                listOfIDs.add(singleRelatedItem.getItemID());
            }

        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return listOfIDs;
    }

    public void addImages(Images image) {
        try {
            getHelper().getImagesDao().create(image);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * The read map is loaded once for the whole batch. For an item whose itemID is a key, element
     * 0 of its array becomes the sourceRead flag; otherwise the flag is set false. Each item is
     * inserted before its images, which point back to it.
     */
    public void storeRelatedItems(List<RelatedItems> relatedItems, Clusters cluster) {

        int itemsSize = relatedItems.size();
        HashMap<Long, boolean[]> readItem = ItemMetaDataDbAdapter.getInstance(ElnoVikApplication.getinstance().getActivityContext()).getReadItemMap();
        for (int j = 0; j < itemsSize; j++) {

            RelatedItems singleItem = relatedItems.get(j);
            singleItem.setClusters(cluster);
            if (readItem.containsKey(singleItem.getItemID())) {
                singleItem.setSourceRead(readItem.get(singleItem.getItemID())[0]);
            } else {
                singleItem.setSourceRead(false);
            }

            addRelatedItem(singleItem);
            storeImages(singleItem.getMoreImageNames(), singleItem);
        }
    }

    /**
     * Creates one Images row per name, each linked to item; a null or empty list stores nothing.
     */
    public void storeImages(List<String> images, RelatedItems item) {

        if (images == null || images.isEmpty()) {
            return;
        }
        int imagesSize = images.size();
        for (int k = 0; k < imagesSize; k++) {
            String singleImage = images.get(k);
            Images image = new Images();
            image.setImage(singleImage);
            image.setRelatedItem(item);
            addImages(image);
        }
    }

    /**
     * Maps each itemID to its primary key id from a two-column query. If several rows share an
     * itemID, the last one returned wins: for example rows (5, 900) then (7, 900) give {900=7}. A
     * failed query yields an empty map.
     */
    public Map<Long, Integer> getExistingIds() {
        Dao<RelatedItems, Integer> relatedItemsDao = getHelper().getRelatedItemsDao();
        List<RelatedItems> list = new ArrayList<>();

        try {
            list = relatedItemsDao.queryBuilder().selectColumns("id", "itemID").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Map<Long, Integer> ids = new HashMap<>();
        for (RelatedItems item : list) {
            ids.put(item.getItemID(), item.getId());
        }
        return ids;
    }
}
