/*
 * Stores reaction tags per item in memory for the whole process. setTags fills them, and
 * getItemsTags sums them across items. It also keeps the user's single vote per item, loaded
 * lazily from ItemMetaDataDbAdapter. A vote or cancel changes the local counts at once, writes the
 * vote to the database and posts it to the social host on a background thread. The server's reply
 * replaces the item's tags unless a newer vote on that item was sent meanwhile. setTags,
 * getItemsTags, vote and cancelVote lock the instance, and so does the reply handler.
 */
package com.elnovik.extras;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Tag;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reaction tags of the articles (shipped with the comments) and the user's vote per article. */
public class TagsManager {
    public static final String TAG = TagsManager.class.getSimpleName();

    private static TagsManager sInstance;
    private final Context mContext;
    /**
     * Item id to its tag list; lists are replaced or changed but never removed.
     */
    private final Map<Long, List<Tag>> mItemTags = new HashMap<>();
    /**
     * Item id to the voted tag name; null until first read from the database.
     */
    private LongSparseArray<String> mVotedTags;
    /**
     * Item id to the number of votes sent for it, used to recognise the newest reply.
     */
    private final LongSparseArray<Integer> mVotesSent = new LongSparseArray<>();

    private TagsManager(Context context) {
        mContext = context;
    }

    public static synchronized TagsManager getInstance(Context context) {
        if (sInstance == null) {
            // Holds the application context, so the singleton keeps no activity alive.
            sInstance = new TagsManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Tags come with the comments, so they are shown while comments are enabled. */
    public static boolean canShowTags() {
        return SharedPreference.readBoolean("comments_ena", true);
    }

    public synchronized void setTags(long clusterID, long itemId, List<Tag> tags) {
        // The list is new, so later count changes don't alter the caller's list, but the Tag
        // objects in it are shared and get stamped with the ids.
        List<Tag> list = tags != null ? new ArrayList<>(tags) : new ArrayList<Tag>();
        for (Tag tag : list) {
            tag.setItemId(itemId);
            tag.setClusterId(clusterID);
        }
        mItemTags.put(itemId, list);
    }

    /** @return the tags of all the given items with their counts summed per name, null when none is known */
    public synchronized List<Tag> getItemsTags(List<Long> itemIds) {
        List<Tag> result = null;
        for (Long itemId : itemIds) {
            List<Tag> tags = mItemTags.get(itemId);
            if (tags == null) {
                continue;
            }
            if (result == null) {
                result = new ArrayList<>();
            }
            for (Tag tag : tags) {
                // Tags merge when indexOf finds an equal one in the result; for example, item 1
                // with like 3 and item 2 with like 2 give like 5.
                int i = result.indexOf(tag);
                if (i < 0) {
                    result.add(new Tag(tag));
                } else {
                    result.get(i).setCount(result.get(i).getCount() + tag.getCount());
                }
            }
        }
        return result;
    }

    /** @return the tag with the most votes (the user's own on a tie), null when no tag has votes */
    public Tag getMostVotedTag(List<Tag> tags, long itemID) {
        Tag best = null;
        if (tags != null) {
            for (Tag tag : tags) {
                // Zero-count tags never win, and a later tag replaces the best only with a higher
                // count or an equal count the user voted for; for example, counts 4, 4 (voted) and
                // 2 pick the second.
                if (tag.getCount() > 0 && (best == null || tag.getCount() > best.getCount()
                        || tag.getCount() == best.getCount() && isTagVoted(tag, itemID))) {
                    best = tag;
                }
            }
        }
        return best;
    }

    public boolean isTagVoted(Tag tag, long itemID) {
        // Compares names against the item's stored vote; a tag without a name never counts as
        // voted.
        return tag != null && tag.getName() != null && tag.getName().equals(getVotedTags().get(itemID));
    }

    public static int countOfTag(List<Tag> tags, Tag tag) {
        // 0 when the tag is absent.
        int i = tags.indexOf(tag);
        return i < 0 ? 0 : tags.get(i).getCount();
    }

    /** Votes the tag on the item, replacing the user's previous vote on it. */
    public synchronized void vote(Tag tag, long clusterId, long itemId) {
        // The earlier vote is taken back first, so switching from A to B leaves A one lower and B
        // one higher.
        String oldTag = getVotedTags().get(itemId);
        if (oldTag != null) {
            addCount(new Tag(oldTag), clusterId, itemId, -1);
        }
        addCount(tag, clusterId, itemId, 1);
        getVotedTags().put(itemId, tag.getName());
        // The database copy keeps the vote across restarts; getVotedTags reloads it from there.
        ItemMetaDataDbAdapter.getInstance(mContext).setTag(tag, itemId);
        // The server call comes last, after the local counts and stored vote have already changed.
        send(tag.getName(), oldTag, false, clusterId, itemId);
    }

    public synchronized void cancelVote(Tag tag, long clusterId, long itemId) {
        // Lowers the tag's count, never below 0, and clears the vote in memory and in the
        // database.
        addCount(tag, clusterId, itemId, -1);
        getVotedTags().remove(itemId);
        ItemMetaDataDbAdapter.getInstance(mContext).setTag(null, itemId);
        send(tag.getName(), null, true, clusterId, itemId);
    }

    private synchronized LongSparseArray<String> getVotedTags() {
        // Loaded once on first use; after that, changes go both here and to the database.
        if (mVotedTags == null) {
            mVotedTags = ItemMetaDataDbAdapter.getInstance(mContext).getVotedTags();
        }
        return mVotedTags;
    }

    /**
     * Creates the item's list if it is missing. An existing tag's count changes by delta but stays
     * at least 0, while an unlisted tag is added only for a positive delta; for example,
     * cancelling a tag that isn't listed changes nothing.
     */
    private void addCount(Tag tag, long clusterId, long itemId, int delta) {
        List<Tag> tags = mItemTags.get(itemId);
        if (tags == null) {
            tags = new ArrayList<>();
            mItemTags.put(itemId, tags);
        }
        int i = tags.indexOf(tag);
        if (i >= 0) {
            tags.get(i).setCount(Math.max(0, tags.get(i).getCount() + delta));
        } else if (delta > 0) {
            Tag added = new Tag(tag.getName(), tag.getColor());
            added.setCount(delta);
            added.setItemId(itemId);
            added.setClusterId(clusterId);
            tags.add(added);
        }
    }

    /** Sends the vote to the social host; its answer holds the item's updated tags. */
    private void send(String tag, String oldTag, boolean cancel, final long clusterId, final long itemId) {
        final String url = ElnoVikApplication.getinstance().config.socialHost + "api3/tags/vote.do";
        final JsonObject body = new JsonObject();
        body.addProperty("clusterID", clusterId);
        body.addProperty("itemID", itemId);
        body.addProperty("tag", tag);
        if (oldTag != null) {
            body.addProperty("oldTag", oldTag);
        }
        body.addProperty("cancel", cancel);
        // Runs under the lock held by vote or cancelVote. For example, with votes 1 and 2 sent
        // quickly, a reply to vote 1 that arrives after vote 2 was sent is dropped.
        final int vote = mVotesSent.get(itemId, 0) + 1;
        mVotesSent.put(itemId, vote);
        // Runs on the thread pool, so votes don't wait behind serial AsyncTasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The JSON body is posted, so the form argument can be null.
                String reply = new HTTPSConnection(mContext).postDataToServer(url, body.toString(), null);
                // On failure the local counts and the stored vote stay as already changed.
                if (reply == null) {
                    LogUtils.LOGE(TAG, "Tag vote not sent for item " + itemId);
                } else {
                    List<Tag> tags = new Gson().fromJson(reply, new TypeToken<List<Tag>>() {}.getType());
                    synchronized (TagsManager.this) {
                        // an answer to an older vote on the item would undo the counts of its votes made since
                        if (vote == mVotesSent.get(itemId)) {
                            setTags(clusterId, itemId, tags);
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
