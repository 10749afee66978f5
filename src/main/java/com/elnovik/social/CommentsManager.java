/*
 * Keeps the commenting state in one process-wide instance: login, nickname, terms and ban flags
 * live in SharedPreference, while each cluster's comments, latest-comment summaries and the user's
 * vote and report metadata sit in memory. Write methods build a JSON body with session(), send it
 * as a SocialRequest on the thread pool, and in onSuccess, on the main thread, update preferences
 * and caches before telling the listeners. checkUser gates voting, reporting and isValidComment,
 * reporting refusals through onError.
 */
package com.elnovik.social;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.LatestComment;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments of the clusters, the user's votes and reports, and the commenting identity. Writes go to the social host
 * (api3/comments/*.do, JSON bodies carrying the session's userToken); a reply {"error":N} reaches the listeners as onError.
 */
public class CommentsManager {
    public static String TAG = "CommentsManager";

    private static final String PREF_NETWORK = "comments_network";
    private static final String PREF_TOKEN = "comments_token";
    private static final String PREF_NETWORK_ID = "comments_network_id";
    private static final String PREF_NICKNAME = "comments_an";
    private static final String PREF_TOS = "comments_tos";
    /**
     * Ban end in epoch milliseconds, compared with System.currentTimeMillis in checkUser; 0, which
     * login writes, never blocks.
     */
    private static final String PREF_BANNED_UNTIL = "comments_banned_until";
    /**
     * One "network:networkID" string per identity that ever logged in; logout leaves it, so
     * isCommentOwnerOfAnyNetwork still recognizes comments from earlier logins.
     */
    private static final String PREF_IDENTITIES = "comments_identities";

    private static CommentsManager instance;

    private final Context mContext;
    private final List<CommentsListener> mListeners = new ArrayList<>();
    /**
     * Keyed by cluster id; entries come only from addComments.
     */
    private final LongSparseArray<ClusterComments> mClusterComments = new LongSparseArray<>();
    /**
     * Keyed by cluster id; every access synchronizes on the map itself, because
     * fetchLatestComments fills it on a worker thread.
     */
    private final LongSparseArray<LatestComment> mLatestComments = new LongSparseArray<>();
    /**
     * Read once from the database when the instance is made; vote and report change an entry and
     * write it back through CommentDBAdapter in the same call.
     */
    private final LongSparseArray<CommentMetadata> mMetadata;

    public interface CommentsListener {
        void onLogin();

        void onReplied(Comment comment, int position, long itemId);

        void onPosted(Comment comment, int position, long itemId);

        /** 0 not logged in, 1 terms not accepted, 2 banned (obj[0] the Long end time), 4 too frequent logins, else unknown */
        void onError(int errorCode, Object... obj);

        void onDisplayNameChanged(String name);
    }

    private CommentsManager(Context context) {
        mContext = context;
        mMetadata = CommentDBAdapter.getInstance(context).getAll();
    }

    /**
     * synchronized so concurrent first calls make one instance; only the application context is
     * kept, so the long-lived instance holds no activity.
     */
    public static synchronized CommentsManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommentsManager(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isEnabled() {
        // Counts as enabled when no value was ever stored.
        return SharedPreference.readBoolean("comments_ena", true);
    }

    public static String getNetworkName() {
        return SharedPreference.readString(PREF_NETWORK, "");
    }

    public static String getAnoymousNickname() {
        return SharedPreference.readString(PREF_NICKNAME, "");
    }

    /**
     * Matches only the current login: both author network and network id must equal the stored
     * ones.
     */
    public static boolean isCommentOwner(Comment comment) {
        return getNetworkName().equals(comment.getAuthorNetwork())
                && SharedPreference.readString(PREF_NETWORK_ID, "").equals(comment.getAuthorNetworkID());
    }

    public static boolean isCommentOwnerOfAnyNetwork(Comment comment) {
        // Example: after a login on network "a" with id "7" the list holds "a:7", so that author's
        // comments still match after switching networks or logging out.
        return SharedPreference.readStringList(PREF_IDENTITIES)
                .contains(comment.getAuthorNetwork() + ":" + comment.getAuthorNetworkID());
    }

    public void addListener(CommentsListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(CommentsListener listener) {
        mListeners.remove(listener);
    }

    private List<CommentsListener> listeners() {
        // Callbacks run over a snapshot, so a listener that removes itself or adds another while
        // being called does not disturb the loop.
        return new ArrayList<>(mListeners);
    }

    private void notifyError(int code, Object... obj) {
        for (CommentsListener listener : listeners()) {
            listener.onError(code, obj);
        }
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(SharedPreference.readString(PREF_TOKEN, null));
    }

    public boolean isTOSAccepted() {
        return SharedPreference.readBoolean(PREF_TOS, false);
    }

    public void login(final String network, String accessToken, String accessTokenSecret) {
        JsonObject body = new JsonObject();
        body.addProperty("network", network);
        body.addProperty("accessToken", accessToken);
        body.addProperty("accessTokenSecret", accessTokenSecret);
        new SocialRequest("api3/comments/login.do", body) {
            @Override
            void onSuccess(JsonObject reply) {
                // The reply's token, network id, display name and terms flag replace the stored
                // ones, the ban is cleared and the identity is added once; listeners hear onLogin
                // only after every value is stored.
                String identity = network + ":" + reply.get("networkID").getAsString();
                SharedPreference.writeString(PREF_NETWORK, network);
                SharedPreference.writeString(PREF_TOKEN, reply.get("userToken").getAsString());
                SharedPreference.writeString(PREF_NETWORK_ID, reply.get("networkID").getAsString());
                SharedPreference.writeString(PREF_NICKNAME, reply.get("displayName").getAsString());
                SharedPreference.writeBoolean(PREF_TOS, reply.get("tosAccepted").getAsBoolean());
                SharedPreference.writeLong(PREF_BANNED_UNTIL, 0);
                List<String> identities = SharedPreference.readStringList(PREF_IDENTITIES);
                if (!identities.contains(identity)) {
                    identities.add(identity);
                    SharedPreference.writeStringList(PREF_IDENTITIES, identities);
                }
                for (CommentsListener listener : listeners()) {
                    listener.onLogin();
                }
            }
        }.send();
    }

    /**
     * Clears only network, token, id and terms flag; nickname, ban end and identity list stay, and
     * no listener is told.
     */
    public void logout() {
        SharedPreference.writeString(PREF_NETWORK, null);
        SharedPreference.writeString(PREF_TOKEN, null);
        SharedPreference.writeString(PREF_NETWORK_ID, null);
        SharedPreference.writeBoolean(PREF_TOS, false);
    }

    public void acceptTOS() {
        new SocialRequest("api3/comments/accept_tos.do", session()) {
            @Override
            void onSuccess(JsonObject reply) {
                // Set only after the server confirms; a failure reaches listeners as onError and
                // leaves the flag as it was.
                SharedPreference.writeBoolean(PREF_TOS, true);
            }
        }.send();
    }

    public void changeDisplayName(String name) {
        JsonObject body = session();
        body.addProperty("displayName", name);
        new SocialRequest("api3/comments/change_display_name.do", body) {
            @Override
            void onSuccess(JsonObject reply) {
                // The server's returned name is stored and passed on, which may differ from the
                // requested one.
                String displayName = reply.get("displayName").getAsString();
                SharedPreference.writeString(PREF_NICKNAME, displayName);
                for (CommentsListener listener : listeners()) {
                    listener.onDisplayNameChanged(displayName);
                }
            }
        }.send();
    }

    /** Runs on a worker thread: the counts must be there before the fetched page is shown. */
    public void fetchLatestComments(long[] itemIds) {
        JsonObject body = new JsonObject();
        body.add(Constants.FIELD_ITEM_IDs, new Gson().toJsonTree(itemIds));
        // Unlike the other requests this goes to the current locale's content host, carries no
        // user token and blocks the calling thread.
        String url = LocaleManager.getInstance().getCurrentLocale().getContentHost() + "api3/get_latest_comments.do";
        String result = new HTTPSConnection(mContext).postDataToServer(url, body.toString(), null);
        // On failure earlier summaries stay and no listener is told.
        if (result == null) {
            LogUtils.LOGE(TAG, "latest comments not fetched");
            return;
        }
        List<LatestComment> latest = new Gson().fromJson(result, new TypeToken<List<LatestComment>>() {}.getType());
        // Each reply entry replaces the summary of its cluster; clusters missing from the reply
        // keep their old one.
        synchronized (mLatestComments) {
            for (LatestComment comment : latest) {
                mLatestComments.put(comment.getClusterID(), comment);
            }
        }
    }

    public LatestComment getLatestComment(long clusterId) {
        synchronized (mLatestComments) {
            return mLatestComments.get(clusterId);
        }
    }

    public ClusterComments getClusterComments(long clusterId) {
        return mClusterComments.get(clusterId);
    }

    public void addComments(ClusterComments comments) {
        // User comments held by the previous entry for the same cluster are copied into the new
        // one before it replaces it; then the cluster's summary, if present, takes the new total
        // of all comments as its maximum.
        ClusterComments old = mClusterComments.get(comments.getClusterID());
        if (old != null) {
            comments.addCachedUserComments(old.getUserComments());
        }
        mClusterComments.put(comments.getClusterID(), comments);
        synchronized (mLatestComments) {
            LatestComment latest = mLatestComments.get(comments.getClusterID());
            if (latest != null) {
                latest.setMaxCommentsInCluster(comments.getAllComments().size());
            }
        }
    }

    public Comment getComment(long clusterId, long commentId) {
        return mClusterComments.get(clusterId).getComment(commentId);
    }

    public CommentMetadata getMetadata(long commentId) {
        return mMetadata.get(commentId);
    }

    private boolean checkUser() {
        // Only the first failure is reported: not logged in, then terms not accepted, then banned.
        // Example: a stored end of 0 or one already passed lets the user through; one an hour
        // ahead sends code 2 with that time.
        long bannedUntil = SharedPreference.readLong(PREF_BANNED_UNTIL, 0);
        if (!isLoggedIn()) {
            notifyError(0);
        } else if (!isTOSAccepted()) {
            notifyError(1);
        } else if (bannedUntil > System.currentTimeMillis()) {
            notifyError(2, bannedUntil);
        } else {
            return true;
        }
        return false;
    }

    public boolean isValidComment(String text, long itemId) {
        // Blank text returns false without telling any listener; only non-blank text reaches
        // checkUser.
        return !TextUtils.isEmpty(text.trim()) && checkUser();
    }

    public void post(String text, final long itemId, final long clusterId) {
        // post and reply skip checkUser; a server refusal comes back through onServerError as
        // onError.
        JsonObject body = session();
        body.addProperty(Constants.FIELD_CLUSTER_ID, clusterId);
        body.addProperty(Constants.FIELD_ITEM_ID, itemId);
        body.addProperty("body", text);
        new SocialRequest("api3/comments/post.do", body) {
            @Override
            void onSuccess(JsonObject reply) {
                Comment comment = new Gson().fromJson(reply, Comment.class);
                // The summary counts every successful post, while listeners hear only when the
                // cluster's comments are cached.
                countPosted(comment, clusterId, itemId);
                ClusterComments comments = mClusterComments.get(clusterId);
                if (comments != null) {
                    int position = comments.addUserComment(comment, itemId);
                    for (CommentsListener listener : listeners()) {
                        listener.onPosted(comment, position, itemId);
                    }
                }
            }
        }.send();
    }

    public void reply(String text, final Comment parent, final long itemId, final long clusterId) {
        JsonObject body = session();
        body.addProperty(Constants.FIELD_CLUSTER_ID, clusterId);
        body.addProperty(Constants.FIELD_ITEM_ID, itemId);
        body.addProperty("parentID", parent.getId());
        body.addProperty("body", text);
        new SocialRequest("api3/comments/reply.do", body) {
            @Override
            void onSuccess(JsonObject reply) {
                Comment comment = new Gson().fromJson(reply, Comment.class);
                countPosted(comment, clusterId, itemId);
                // Expects addComments to have cached this cluster.
                int position = mClusterComments.get(clusterId).addUserReply(comment, parent, itemId);
                for (CommentsListener listener : listeners()) {
                    listener.onReplied(comment, position, itemId);
                }
            }
        }.send();
    }

    public void vote(final Comment comment, boolean up) {
        // Applies the vote locally before sending: repeating the current vote returns at once,
        // switching first takes back the old one. Example: 3 up and 1 down, upvoted earlier, voted
        // down gives 2 up and 2 down until the server's totals replace both.
        if (!checkUser()) {
            return;
        }
        CommentMetadata metadata = mMetadata.get(comment.getId());
        if (metadata == null) {
            // A comment without metadata gets a new entry with status 0, kept in the map.
            metadata = new CommentMetadata(comment.getId(), 0);
            mMetadata.put(comment.getId(), metadata);
        } else if (metadata.isUpVoted()) {
            if (up) {
                return;
            }
            comment.decUpvote();
        } else if (metadata.isDownVoted()) {
            if (!up) {
                return;
            }
            comment.decDownvote();
        }
        if (up) {
            metadata.upvote();
            comment.incUpvote();
        } else {
            metadata.downvote();
            comment.incDownvote();
        }
        // Written before the request, so the local vote stays in the database even if the request
        // fails.
        CommentDBAdapter.getInstance(mContext).updateOrInsert(metadata);

        JsonObject body = session();
        body.addProperty("commentID", comment.getId());
        body.addProperty("up", up);
        new SocialRequest("api3/comments/vote.do", body) {
            @Override
            void onSuccess(JsonObject reply) {
                comment.setUpVotes(reply.get("upVotes").getAsInt());
                comment.setDownVotes(reply.get("downVotes").getAsInt());
            }
        }.send();
    }

    public boolean delete(Comment comment) {
        // A match through the identity list alone is not enough to delete.
        if (!isCommentOwner(comment)) {
            return false;
        }
        JsonObject body = session();
        body.addProperty("commentID", comment.getId());
        // The answer doesn't change the result: the comment leaves the cache at once, and true
        // means at least one comment was removed.
        new SocialRequest("api3/comments/delete.do", body).send();
        return removeLocally(comment) > 0;
    }

    public boolean report(Comment comment) {
        if (!checkUser()) {
            return false;
        }
        // The reported status replaces any vote status, in memory and in the database, and the
        // comment is hidden locally whatever the server answers.
        CommentMetadata metadata = new CommentMetadata(comment.getId(), CommentMetadata.STATUS_REPORTED);
        mMetadata.put(comment.getId(), metadata);
        CommentDBAdapter.getInstance(mContext).updateOrInsert(metadata);

        JsonObject body = session();
        body.addProperty("commentID", comment.getId());
        new SocialRequest("api3/comments/report.do", body).send();
        removeLocally(comment);
        return true;
    }

    private void countPosted(Comment comment, long clusterId, long itemId) {
        synchronized (mLatestComments) {
            // A cluster first seen through the user's own post gets a new summary; either way this
            // comment becomes its last and the count goes up.
            LatestComment latest = mLatestComments.get(clusterId);
            if (latest == null) {
                latest = new LatestComment();
                latest.setClusterID(clusterId);
                latest.setRequestedItemID(itemId);
                mLatestComments.put(clusterId, latest);
            }
            latest.setLastComment(comment);
            latest.inc();
        }
    }

    private int removeLocally(Comment comment) {
        ClusterComments comments = mClusterComments.get(comment.getClusterId());
        // With the cluster not cached nothing is removed and the summary gets dec(0), yet its last
        // comment is still cleared if it is this one.
        int removed = comments == null ? 0 : comments.remove(comment);
        synchronized (mLatestComments) {
            LatestComment latest = mLatestComments.get(comment.getClusterId());
            if (latest != null) {
                latest.dec(removed);
                if (comment.equals(latest.getLastComment())) {
                    latest.setLastComment(null);
                }
            }
        }
        return removed;
    }

    private JsonObject session() {
        JsonObject body = new JsonObject();
        // When logged out the token reads as null and is added as a JSON null.
        body.addProperty("userToken", SharedPreference.readString(PREF_TOKEN, null));
        return body;
    }

    private void onServerError(JsonObject reply) {
        // Code 0 logs out and code 1 clears the terms flag before listeners hear the code; code 2
        // stores the ban end, so later checkUser calls refuse without a request, and passes it to
        // listeners; other codes are only forwarded.
        int code = reply.get("error").getAsInt();
        if (code == 0) {
            logout();
        } else if (code == 1) {
            SharedPreference.writeBoolean(PREF_TOS, false);
        } else if (code == 2) {
            long bannedUntil = reply.get("bannedUntil").getAsLong();
            SharedPreference.writeLong(PREF_BANNED_UNTIL, bannedUntil);
            notifyError(code, bannedUntil);
            return;
        }
        notifyError(code);
    }

    /** A POST to the social host; the reply is handled on the main thread. */
    private class SocialRequest extends AsyncTask<Void, Void, String> {
        private final String mPath;
        private final JsonObject mBody;

        SocialRequest(String path, JsonObject body) {
            mPath = path;
            mBody = body;
        }

        void send() {
            // The shared thread pool lets requests run in parallel instead of queuing on the
            // serial default executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        void onSuccess(JsonObject reply) {
            // Delete and report rely on this default; the other calls override it.
            LogUtils.LOGD(TAG, mPath + " done");
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = ElnoVikApplication.getinstance().config.socialHost + mPath;
            return new HTTPSConnection(mContext).postDataToServer(url, mBody.toString(), null);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                LogUtils.LOGE(TAG, mPath + " failed");
                // -1 stands for no reply at all, apart from the server's own codes.
                notifyError(-1);
                return;
            }
            JsonObject reply = new JsonParser().parse(result).getAsJsonObject();
            // Any reply with an error key takes the error path, whatever else it holds.
            if (reply.has("error")) {
                onServerError(reply);
            } else {
                onSuccess(reply);
            }
        }
    }
}
