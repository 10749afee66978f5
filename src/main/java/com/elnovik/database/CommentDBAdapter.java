/*
 * Stores and reads CommentMetadata rows through the DAO of an OrmDatabaseHelper, and getInstance
 * hands out one shared adapter. Every operation catches SQLException, reports it to Crashlytics
 * and prints it, so callers never see an error. Failed writes do nothing, and failed reads return
 * null or an empty array. The upsert methods choose between insert and update by first reading the
 * row by its id.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.CommentMetadata;

import java.sql.SQLException;
import java.util.List;

public class CommentDBAdapter {

    private static CommentDBAdapter instance;
    private static OrmDatabaseHelper helper;

    public static CommentDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new CommentDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each construction replaces the static helper, so building a second adapter directly also
     * changes the helper that the shared instance uses.
     */
    public CommentDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }


    public void insert(CommentMetadata metadata) {

        try {
            getHelper().getCommentMetadataDao().create(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void update(CommentMetadata metadata) {

        try {
            getHelper().getCommentMetadataDao().update(metadata);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Nullable
    public CommentMetadata get(int id) {
        CommentMetadata metadata = null;

        try {
            Dao<CommentMetadata, Integer> dao = getHelper().getCommentMetadataDao();
            metadata = dao.queryForId(id);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return metadata;
    }

    /**
     * Keys the result by getCommentId, not by the DAO id. If two rows share a comment id, the one
     * later in the query result replaces the earlier one. Returns an empty array when the query
     * fails.
     */
    public LongSparseArray<CommentMetadata> getAll() {
        Dao<CommentMetadata, Integer> mDao = getHelper().getCommentMetadataDao();
        try {
            List<CommentMetadata> list = mDao.queryForAll();
            if (list != null) {
                LongSparseArray<CommentMetadata> ans = new LongSparseArray<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    ans.put(list.get(i).getCommentId(), list.get(i));
                }
                return ans;
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return new LongSparseArray<>();
    }

    public void updateOrInsert(CommentMetadata metadata) {
        // A failed lookup also yields null here, so a read error leads to an insert attempt.
        if (get(metadata.getId()) == null) {
            insert(metadata);
        } else {
            update(metadata);
        }
    }

    public void updateOrInsertAll(List<CommentMetadata> metadatas) {
        // Runs one lookup query and one write for each element, with no batching or transaction;
        // an empty list does nothing.
        for (int i = 0; i < metadatas.size(); i++) {
            CommentMetadata metadata = metadatas.get(i);
            if (get(metadata.getId()) == null) {
                insert(metadata);
            } else {
                update(metadata);
            }
        }

    }


}
