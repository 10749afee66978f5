/*
 * Creates, upgrades and hands out access to the app's SQLite database through OrmLite. On a fresh
 * install onCreate builds one table for each of the seven model classes. On an older install
 * onUpgrade collects the schema steps for every version after the stored one and runs them in
 * order. The per-model DAO getters cache each DAO in a field on first use, so one helper instance
 * reuses them. dropAllDao and dropClusterDao empty data by dropping and recreating tables, and
 * getDatabaseSize reports the file size from SQLite's page counters.
 */
package com.elnovik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elnovik.model.Clusters;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.Images;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;

import java.util.ArrayList;
import java.util.List;

public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Name of the database file; a different name makes the app open a different, empty database
     * file.
     */
    private static final String DATABASE_NAME = "ElnoVikDb.sqlite";
    /**
     * Schema version stored in the database; raising it makes the next open call onUpgrade with
     * the stored value as oldVersion, so each raise needs a matching step there.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * Lazily filled DAO caches, each null until its getter first succeeds.
     */
    private Dao<Clusters, Integer> clustersDao = null;
    private Dao<RelatedItems, Integer> relatedItemDao = null;
    private Dao<Images, Integer> imagesDao = null;
    private Dao<Topic, Integer> topicDao = null;
    private Dao<Source, Integer> sourceDao = null;
    private Dao<ItemMetadata, Integer> itemMetadataDao = null;
    private Dao<CommentMetadata, Integer> commentMetadataDao = null;

    public OrmDatabaseHelper(Context context) {
        // Only the application context is passed on, so the helper keeps no shorter-lived context;
        // null selects the default cursor factory.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Runs only when the database has no schema yet; a failure on any table is logged and
        // rethrown unchecked, which makes opening the database fail.
        try {
            TableUtils.createTable(connectionSource, Clusters.class);
            TableUtils.createTable(connectionSource, RelatedItems.class);
            TableUtils.createTable(connectionSource, Images.class);
            TableUtils.createTable(connectionSource, Topic.class);
            TableUtils.createTable(connectionSource, ItemMetadata.class);
            TableUtils.createTable(connectionSource, Source.class);
            TableUtils.createTable(connectionSource, CommentMetadata.class);
        } catch (SQLException e) {
            Log.e(OrmDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            Log.e(OrmDatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Steps are gathered first and executed afterwards in the order they were added.
            final List<String> allSql = new ArrayList<>();

            // Each check uses oldVersion alone, so every step newer than the stored version runs;
            // for example oldVersion 3 collects the two locale columns, then the CommentMetadata
            // table, then the activeTag column and the rename.
            if (oldVersion < 2) {
                allSql.add("alter table RelatedItems add column `isReadLater` INTEGER");
            }
            if (oldVersion < 3) {
                // If generating the CREATE statements throws, the error is only printed and this
                // step contributes nothing, while the later steps still run.
                try {
                    allSql.addAll(TableUtils.getCreateTableStatements(connectionSource, Source.class));
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 4) {
                allSql.add("alter table ReadNews add column `locale` STRING default ''");
                allSql.add("alter table Topic add column `locale` STRING default ''");
            }
            if (oldVersion < 5) {
                try {
                    allSql.addAll(TableUtils.getCreateTableStatements(connectionSource, CommentMetadata.class));
                } catch (java.sql.SQLException e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 6) {
                // The column is added while the table still has its old name, so this must stay
                // before the rename that follows.
                allSql.add("alter table ReadNews add column `activeTag` STRING default ''");
                allSql.add("alter table ReadNews rename to ItemMetadata");
            }

            // execSQL throws Android's SQLException; the first failing statement stops the
            // remaining ones and the catch below turns it into a RuntimeException.
            for (String sql : allSql) {
                sqLiteDatabase.execSQL(sql);
            }
        } catch (SQLException e) {
            Log.e(OrmDatabaseHelper.class.getName(), "exception during onUpgrade", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public ConnectionSource getConnectionSource() {
        return super.getConnectionSource();
    }

    /**
     * Returns the cached DAO or asks OrmLite for one; if that throws, the error is printed, null
     * is returned and the next call tries again. The other getters below follow the same pattern.
     */
    public Dao<Clusters, Integer> getClustersDao() {
        if (null == clustersDao) {
            try {
                clustersDao = getDao(Clusters.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return clustersDao;
    }


    public Dao<RelatedItems, Integer> getRelatedItemsDao() {
        if (null == relatedItemDao) {
            try {
                relatedItemDao = getDao(RelatedItems.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return relatedItemDao;
    }

    public Dao<Images, Integer> getImagesDao() {
        if (null == imagesDao) {
            try {
                imagesDao = getDao(Images.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return imagesDao;
    }

    public Dao<Topic, Integer> getTopicDao() {
        if (null == topicDao) {
            try {
                topicDao = getDao(Topic.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return topicDao;
    }

    public Dao<Source, Integer> getSourceDao() {
        if (null == sourceDao) {
            try {
                sourceDao = getDao(Source.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return sourceDao;
    }

    public Dao<ItemMetadata, Integer> getItemMetadataDao() {
        if (null == itemMetadataDao) {
            try {
                itemMetadataDao = getDao(ItemMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return itemMetadataDao;
    }

    public Dao<CommentMetadata, Integer> getCommentMetadataDao() {
        if (null == commentMetadataDao) {
            try {
                commentMetadataDao = getDao(CommentMetadata.class);
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
        return commentMetadataDao;
    }


    /**
     * Drops and recreates the cluster, related-item, image, topic and item-metadata tables,
     * emptying them; the Source and CommentMetadata tables are left as they are. The true argument
     * ignores errors for a table that does not exist, and any other failure stops the remaining
     * steps and is only printed.
     */
    public void dropAllDao() {
        try {
            TableUtils.dropTable(getConnectionSource(), Clusters.class, true);
            TableUtils.dropTable(getConnectionSource(), RelatedItems.class, true);
            TableUtils.dropTable(getConnectionSource(), Images.class, true);
            TableUtils.dropTable(getConnectionSource(), Topic.class, true);
            TableUtils.dropTable(getConnectionSource(), ItemMetadata.class, true);
            TableUtils.createTable(getConnectionSource(), Clusters.class);
            TableUtils.createTable(getConnectionSource(), RelatedItems.class);
            TableUtils.createTable(getConnectionSource(), Images.class);
            TableUtils.createTable(getConnectionSource(), Topic.class);
            TableUtils.createTable(getConnectionSource(), ItemMetadata.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties just the clusters, related items and images by dropping and recreating those three
     * tables, with the same error handling as dropAllDao.
     */
    public void dropClusterDao() {
        try {
            TableUtils.dropTable(getConnectionSource(), Clusters.class, true);
            TableUtils.dropTable(getConnectionSource(), RelatedItems.class, true);
            TableUtils.dropTable(getConnectionSource(), Images.class, true);
            TableUtils.createTable(getConnectionSource(), Clusters.class);
            TableUtils.createTable(getConnectionSource(), RelatedItems.class);
            TableUtils.createTable(getConnectionSource(), Images.class);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    public long getDatabaseSize() {
        long pageSize = 0;
        long pageCount = 0;
        Cursor c = getReadableDatabase().rawQuery("pragma page_size;", null);
        if (c.moveToFirst()) {
            pageSize = c.getLong(0);
            c.close();
        }
        c = getReadableDatabase().rawQuery("pragma page_count;", null);
        if (c.moveToFirst()) {
            pageCount = c.getLong(0);
            c.close();
        }
        c.close();
        return pageSize * pageCount;
    }
}
