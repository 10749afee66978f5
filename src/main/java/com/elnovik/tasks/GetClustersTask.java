/*
 * Downloads a page of news clusters for one topic, adds the locally stored read and read-later
 * state, and drops clusters in blocked topics and items from blocked sources. The result is cached
 * in ClusterDBAdapter and reported to OnReceivedClusters. doInBackground fills mClusterList,
 * maxResults, totalFetched and mSelectedTopic, which onPostExecute reads afterwards. The locale
 * language captured at construction is checked again at delivery.
 */
package com.elnovik.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.LatestNewsResultModel;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This task asynchronously retrieves latest news clusters from the server
 * and stores them locally.
 */
@SuppressLint("HandlerLeak")
public class GetClustersTask extends AsyncTask<String, Void, List<Clusters>> {

	private OnReceivedClusters listener;
	private boolean isLoadMore;
	private String mSelectedTopic;
	private Context mContext;
	private int maxResults;
	private Handler mHandler;
	private int perspective;
	/**
	 * Starts empty and is replaced by the filtered list; it stays empty when parsing fails or the
	 * server sends no clusters.
	 */
	List<Clusters> mClusterList;
	private String lang;

	public interface OnReceivedClusters {
		int onReceived(List<Clusters> clusterList, String topicName, int maxResults, boolean isLoadMore, int totalFetchedFiltered, int totalFetched, String sourceLang);

		void onError();
	}

	public GetClustersTask(Context context, boolean isLoadMore, OnReceivedClusters listener ,int perspective  ) {
		this.mContext = context;
		this.perspective = perspective;
		this.isLoadMore = isLoadMore;
		this.listener = listener;
		this.lang = LocaleManager.getInstance().getCurrentLocale().getLang();
		this.mClusterList = new ArrayList<Clusters>();

		this.mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected List<Clusters> doInBackground(String... params) {
		long start = System.currentTimeMillis();

		String webService = params[0];
		// params[1] is the selected topic name, used as the storage key, stamped on every cluster
		// and passed to the listener.
		mSelectedTopic = params[1];
		HTTPSConnection con = new HTTPSConnection(mContext);
		String response = con.getDataFromServer(webService);

		if (TextUtils.isEmpty(response)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(listener != null){
						listener.onError();
					}
				}
			});

			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so on an empty
			// response the listener gets only onError.
			cancel(true);
		} else {
			try {
				LogUtils.LOGI("TASK", "Good to go!");

				LatestNewsResultModel mResultModel = new Gson().fromJson(response, LatestNewsResultModel.class);
				maxResults = mResultModel.maxResults;

				// Blocked topics are removed inside getUpdatedClusterList, then blocked sources.
				// Comments are then requested for the shown item of each remaining cluster.
				if (!mResultModel.getClusters().isEmpty()) {
					mClusterList = getUpdatedClusterList(mResultModel.getClusters());
					filterBlockedSources(mClusterList);

					CommentsManager mgr = CommentsManager.getInstance(mContext);
					long[] ids = new long[mClusterList.size()];
					for (int i = 0; i < mClusterList.size(); i++) {
						ids[i] = mClusterList.get(i).getShowedItem().getItemID();
					}
					mgr.fetchLatestComments(ids);

				}

			} catch (Exception e) {
				// Parse or lookup failures are swallowed, and whatever mClusterList holds at that
				// point is still stored and returned.
				e.printStackTrace();
			}

			ClusterDBAdapter clusterDbAdapter = ClusterDBAdapter.getInstance(mContext);
			if (mClusterList.size() > 0) {
				clusterDbAdapter.storeClusters(mClusterList, mSelectedTopic);
			}
		}

		long diff = (System.currentTimeMillis() - start);

		AnalyticsManager.log("Summary loaded", EventParameter.from("Selected topic", mSelectedTopic), EventParameter.from("Load time", diff));

		return mClusterList;
	}

	/**
	 * Strips blocked sources' items from each cluster in place and drops any cluster left with no
	 * related items. The iterator is used so that removing during the traversal is allowed.
	 */
	private void filterBlockedSources(List<Clusters> clusters) {
		Set<String> blockedSources = new HashSet<>(SourceDBAdapter.getInstance(mContext).getAllSourcesNames());

		for (Iterator<Clusters> i = clusters.iterator(); i.hasNext();) {
			Clusters c = i.next();
			c.filterBlockedSources(blockedSources);
			if (c.getRelatedItems().size() == 0) {
				i.remove();
			}
		}
	}

	@Override
	protected void onPostExecute(List<Clusters> result) {
		super.onPostExecute(result);
		int totalFetchedFiltered = mClusterList == null ? 0 : mClusterList.size();

		// Delivery is skipped when the task was cancelled or the app locale changed during
		// loading. For example, a load started in one language that finishes after the user
		// switched language is discarded.
		if (listener != null && !isCancelled() && lang.equals(LocaleManager.getInstance().getCurrentLocale().getLang())) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onReceived(mClusterList, mSelectedTopic, maxResults, isLoadMore, totalFetchedFiltered, totalFetched, lang);
				}
			});
		}
	}

	@Override
	protected void onCancelled() {
		LogUtils.LOGD("TASK", "CANCELED");
		super.onCancelled();
	}

	int totalFetched;

	private List<Clusters> getUpdatedClusterList(List<Clusters> fetchedClusters) {

		// Count before any filtering, passed to the listener alongside the filtered size.
		totalFetched = fetchedClusters == null ? 0 : fetchedClusters.size();
		HashMap<Long, boolean[]> readCluster = ItemMetaDataDbAdapter.getInstance(mContext).getReadClusterMap();
		List<Long> readLaterItems = ItemMetaDataDbAdapter.getInstance(mContext).getReadLaterItemsIds();
		List<String> mTopicNames = TopicDBAdapter.getInstance(mContext).getBlockedTopicName();

		List<Clusters> mTempClusterList = new ArrayList<Clusters>();
		Set<String> blockedTopics = fetchedClusters.isEmpty() ? null : new HashSet<String>(mTopicNames);

		for (int i = 0; i < fetchedClusters.size(); i++) {
			Clusters singleCluster = fetchedClusters.get(i);

			List<Clusters.FileUnder> mFileUnderList = singleCluster.getFiledUnder();

			if (mFileUnderList != null && !mFileUnderList.isEmpty()) {
				// The topic name comes from the last FileUnder entry; for example, entries [A, B]
				// give B.
				singleCluster.setTopicName(mFileUnderList.get(mFileUnderList.size() - 1).get_1());
			}

			// readCluster maps a cluster id to two flags: index 0 is read and index 1 is
			// read-later.
			boolean isReadCluster = readCluster.containsKey(singleCluster.getClusterID());

			if (isReadCluster) {
				singleCluster.setClusterRead(readCluster.get(singleCluster.getClusterID())[0]);
				singleCluster.setReadLater(readCluster.get(singleCluster.getClusterID())[1]);
			} else {
				singleCluster.setClusterRead(false);
				singleCluster.setReadLater(false);
			}
			singleCluster.setSelectedTopicName(mSelectedTopic);

			// Only unblocked clusters are kept, and only their first related item gets its photo
			// updated, so each kept cluster needs at least one item. Read-later marking below
			// still runs on blocked clusters, but they are not returned.
			if (!ClusterDBAdapter.isClusterBlocked(singleCluster, blockedTopics)) {
				singleCluster.getRelatedItems().get(0).updatePhoto();
				mTempClusterList.add(singleCluster);
			}

			for (RelatedItems item : singleCluster.getRelatedItems()) {
				// A cluster becomes read-later when any of its items is in the read-later list,
				// even if its stored flag was false.
				if (readLaterItems.contains(item.getItemID())) {
					item.setReadLater(true);
					singleCluster.setReadLater(true);
				}
			}
		}

		return mTempClusterList;
	}

}
