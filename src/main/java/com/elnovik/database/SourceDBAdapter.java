/*
 * Keeps named sources with a status in the Source table, through one shared adapter holding an
 * OrmDatabaseHelper. Blocking a source inserts a row with STATUS_BLOCKED, and unblocking deletes
 * rows by name. Lookups by name fall back to an unsaved default Source when nothing is stored.
 * Failures are reported to Crashlytics, printed and not rethrown.
 */
package com.elnovik.database;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.elnovik.model.Source;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SourceDBAdapter{

    private static SourceDBAdapter instance;
    /**
     * Static and replaced by every constructor call, so all instances share the latest helper.
     */
    private static OrmDatabaseHelper helper;
    private List<Source> blockedSources;

    public static SourceDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new SourceDBAdapter(ctx.getApplicationContext());
        }
        return instance;
    }

    public SourceDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void addSource(Source source) {
        try {
            getHelper().getSourceDao().create(source);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void updateSource(Source source) {
        try {
            getHelper().getSourceDao().update(source);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Inserts a new row without checking whether one with this name already exists.
     */
    public void addBlockedSource(String name) {
        Source src = new Source(name);
        src.setStatus(Source.STATUS_BLOCKED);
        addSource(src);
    }

    /**
     * Removes every row with this name, whatever its status; SelectArg binds the name as a
     * parameter, so quotes in it cannot change the SQL.
     */
    public void removeBlockedSource(String name) {
        try {
            Dao<Source, Integer> sourceDao = getHelper().getSourceDao();

            DeleteBuilder<Source, Integer> deleteBuilder = sourceDao.deleteBuilder();
            SelectArg nameArg = new SelectArg();
            nameArg.setValue(name);

            Where<Source, Integer> where = deleteBuilder.where();
            where.eq("name", nameArg);
            getHelper().getSourceDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the first stored row with this name; when none exists or the query fails, returns a
     * new unsaved Source with STATUS_DEFAULT instead of null.
     */
    public Source getSourceByName(String name) {
        List<Source> src = new ArrayList<Source>();

        Dao<Source, Integer> mSourceDao = getHelper().getSourceDao();
        QueryBuilder<Source, Integer> queryBuilder = mSourceDao.queryBuilder();

        SelectArg nameArg = new SelectArg();
        nameArg.setValue(name);

        Where<Source, Integer> where = queryBuilder.where();

        try {
            where.eq("name", nameArg);
            src = mSourceDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        if (src == null || src.size() <= 0)
            return new Source(name, Source.STATUS_DEFAULT);
        else
            return src.get(0);
    }

    /**
     * All rows of any status; an empty list if the query fails.
     */
    public List<Source> getAllSources() {
        List<Source> mSources = new ArrayList<>();
        try {
            mSources = getHelper().getSourceDao().queryForAll();
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mSources;
    }

    /**
     * Raw query taking each row's name from column 0, for every source regardless of status; empty
     * on failure.
     */
    public List<String> getAllSourcesNames() {
        List<String> mBlockedSourcesNames = new ArrayList<String>();

        Dao<Source, Integer> sourceDao = getHelper().getSourceDao();
        GenericRawResults<String[]> rawResults;

        try {
            rawResults = sourceDao.queryRaw("select name from Source");
            List<String[]> sources = rawResults.getResults();
            for (String[] ss : sources) {
                mBlockedSourcesNames.add(ss[0]);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mBlockedSourcesNames;
    }

}
