/*
 * Fetches one news cluster by id, merges in the locally stored read and read-later state, caches
 * it under the all-news topic, and then strips items from blocked sources before passing it to the
 * listener. Every failure path returns null, including no network, an empty response or any
 * exception. onPostExecute reports null as onError unless the task was cancelled.
 */
package com.elnovik.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.NetworkUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This task asynchronously retrieves a single news cluster from the server.
 */
public class GetSingleClusterTask extends AsyncTask<Long, Void, Clusters> {
    public interface GetSingleClusterTaskListener {
        void onSuccess(Clusters cluster);
        void onError();
    }
    private final GetSingleClusterTaskListener listener;
    private Context mContext;

    public GetSingleClusterTask(final GetSingleClusterTaskListener listener, Context mContext) {
        this.listener = listener;
        this.mContext = mContext;
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected Clusters doInBackground(Long... params) {
        try {
            // Returns early without a request when offline, so the listener receives onError.
            if(!NetworkUtil.isNetworkAvailable(mContext)) {
                return null;
            }
            String apiUrl = LocaleManager.getInstance().getSingleClusterURL(params[0]);
            HTTPSConnection con = new HTTPSConnection(mContext);
            String data = con.getDataFromServer(apiUrl);

            if(data != null && data.length() > 0){
                Clusters result = new Gson().fromJson(data, Clusters.class);

                // Same merge as in GetClustersTask: index 0 of the map value is the read flag and
                // index 1 is read-later. Any item in the read-later list marks the whole cluster
                // read-later.
                HashMap<Long, boolean[]> readCluster = ItemMetaDataDbAdapter.getInstance(mContext).getReadClusterMap();
                List<Long> readLaterItems = ItemMetaDataDbAdapter.getInstance(mContext).getReadLaterItemsIds();
                boolean isReadCluster = readCluster.containsKey(result.getClusterID());

                if(isReadCluster) {
                    result.setClusterRead(readCluster.get(result.getClusterID())[0]);
                    result.setReadLater(readCluster.get(result.getClusterID())[1]);
                } else {
                    result.setClusterRead(false);
                    result.setReadLater(false);
                }

                for(RelatedItems item : result.getRelatedItems()) {
                    if(readLaterItems.contains(item.getItemID())) {
                        item.setReadLater(true);
                        result.setReadLater(true);
                    }
                }

                // Storing and refreshing happen before blocked sources are filtered out of the
                // returned cluster. The cluster is filed under the all-news topic string resource
                // rather than a selected topic.
                ClusterDBAdapter.getInstance(mContext).storeClusters(Collections.singletonList(result), mContext.getString(R.string.topicAllNews));
                ClusterDBAdapter.getInstance(mContext).refreshCluster(result);

                Set<String> blockedSources = new HashSet<>(SourceDBAdapter.getInstance(mContext).getAllSourcesNames());
                // Filtering may leave the cluster with no related items; unlike GetClustersTask,
                // the cluster is still returned.
                result.filterBlockedSources(blockedSources);

                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Clusters result) {
        super.onPostExecute(result);

        // A cancelled task notifies the listener of neither success nor error.
        if(listener != null && !isCancelled()) {
            if(result == null) {
                listener.onError();
            } else {
                listener.onSuccess(result);
            }
        }
    }

}
