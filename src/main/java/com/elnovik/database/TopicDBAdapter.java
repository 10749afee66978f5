/*
 * Reads and writes topics through one shared adapter holding an OrmDatabaseHelper, and limits most
 * operations to the current locale. getCurrentLocale asks LocaleManager for the language and turns
 * a missing one into an empty string. Deletion, getAllTopics, getTopicsByTypeIn and
 * getBlockedTopicName match that value against the locale column, while getTopicsByName and
 * getTopicsByType ignore the locale. initTopicsLocale writes the given locale into every row,
 * which decides which locale-filtered queries will see them.
 */
package com.elnovik.database;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TopicDBAdapter {

    private static TopicDBAdapter instance = null;
    /**
     * Static and replaced on each constructor call, so all instances share the latest helper.
     */
    private static OrmDatabaseHelper helper;

    public static TopicDBAdapter getInstance(Context ctx) {
        if (instance == null) {
            instance = new TopicDBAdapter(ctx.getApplicationContext());
        }

        return instance;
    }

    public TopicDBAdapter(Context ctx) {
        helper = new OrmDatabaseHelper(ctx.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void addTopic(Topic mTopic) {
        try {
            getHelper().getTopicDao().create(mTopic);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public void updateTopic(Topic mTopic) {
        try {
            getHelper().getTopicDao().update(mTopic);
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the topic with this name in the current locale, so the same name saved under
     * another locale stays; both values are bound as parameters.
     */
    public void deleteByTopicName(String topic) {
        try {
            Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
            DeleteBuilder<Topic, Integer> deleteBuilder = mTopicDao.deleteBuilder();
            SelectArg topicArg = new SelectArg();
            topicArg.setValue(topic);
            SelectArg localeArg = new SelectArg();
            localeArg.setValue(getCurrentLocale());
            deleteBuilder.where().eq("topicName", topicArg).and().eq("locale", localeArg);

            getHelper().getTopicDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Matches topicName in any locale and returns the first row found, or null when there is none
     * or the query fails.
     */
    public Topic getTopicsByName(String topicName) {
        List<Topic> mTopics;

        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.eq("topicName", topicName);
            mTopics = mTopicDao.query(queryBuilder.prepare());
            if (mTopics != null && !mTopics.isEmpty()) {
                return mTopics.get(0);
            }
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Topics of the current locale only; null rather than an empty list when the query fails.
     */
    public List<Topic> getAllTopics() {
        List<Topic> mTopics = null;
        try {
            Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
            QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
            SelectArg localeArg = new SelectArg();
            localeArg.setValue(getCurrentLocale());
            queryBuilder.where().eq("locale", localeArg);
            mTopics = getHelper().getTopicDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mTopics;
    }

    /**
     * Filters on topicType alone, across all locales; null on failure.
     */
    public List<Topic> getTopicsByType(int iTopicType) {
        List<Topic> mTopics = null;
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.eq("topicType", iTopicType);
            mTopics = mTopicDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return mTopics;
    }

    /**
     * Topics whose type is any of the given values and whose locale is the current one; the list
     * stays empty on failure.
     */
    public List<Topic> getTopicsByTypeIn(List<Integer> iTopicTypes) {
        List<Topic> mTopics = new ArrayList<>();
        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        QueryBuilder<Topic, Integer> queryBuilder = mTopicDao.queryBuilder();
        Where<Topic, Integer> where = queryBuilder.where();
        try {
            where.in("topicType", iTopicTypes).and().eq("locale", getCurrentLocale());
            mTopics = mTopicDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mTopics;
    }

    /**
     * Names of current-locale topics of types 1 and 4, taken from column 0 of a raw query with the
     * locale bound to the ? placeholder.
     */
    public List<String> getBlockedTopicName() {
        GenericRawResults<String[]> rawResults;
        List<String> mTopicNames = new ArrayList<String>();

        Dao<Topic, Integer> mTopicDao = getHelper().getTopicDao();
        try {
            rawResults = mTopicDao.queryRaw("select topicName from Topic where topicType in(1, 4) and locale = ?", getCurrentLocale());
            List<String[]> topics = rawResults.getResults();
            for (String[] ss : topics) {
                mTopicNames.add(ss[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return mTopicNames;
    }

    /**
     * TextUtils.isEmpty also covers null, so a missing language becomes "", which matches rows
     * that got the empty default in the upgrade that added the locale column.
     */
    private String getCurrentLocale() {
        String lang = LocaleManager.getInstance().getCurrentLocale().getLang();
        if (TextUtils.isEmpty(lang)) {
            lang = "";
        }
        return lang;
    }

    /**
     * One UPDATE without a WHERE clause overwrites the locale of every row, including topics
     * already tagged with another language; errors are only printed.
     */
    public void initTopicsLocale(String def) {
        try {
            UpdateBuilder<Topic, Integer> updateBuilder = getHelper().getTopicDao().updateBuilder();
            // set the locale of every stored topic
            updateBuilder.updateColumnValue("locale", def);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
