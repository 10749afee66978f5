/*
 * Shows a paged list of article clusters for one perspective and topic, fetched in the background
 * by GetClustersTask and drawn through BasicFragment's list helpers. refresh resets the paging
 * counters and calls fetchData, which requests the first page through getClusterData. Scrolling
 * near the end requests further pages, and each page returns through onReceived or onError. All of
 * these share the counters totalAritclesFetched, totalVisibleAritclesFetched and maxArticles and
 * the loading flags, and a new task starts only once the previous one has finished or been
 * cancelled. The counters survive recreation through the saved-instance bundle, and the rows
 * through DataManager, written in onStop and read back in onCreateView.
 */
package com.elnovik.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.DataManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class SummaryViewFragment extends BasicFragment implements GetClustersTask.OnReceivedClusters {

    /**
     * Number of rows left before the end of the list at which the next page is requested.
     */
    private static final int LAZY_LOAD_THRESOLD = 5;
    private boolean isFirstLoad;
    private GetClustersTask mTask;
    private boolean isLoading;
    /**
     * Raw article count received so far; it is also the offset sent for the next page.
     */
    private int totalAritclesFetched;
    /**
     * Count of articles left after the task's filtering, which is what the user actually sees;
     * zero means the list shows nothing.
     */
    private int totalVisibleAritclesFetched;
    private int maxArticles;
    private boolean isVisible;
    private boolean isDoneLoading;
    private View mFooter;
    /**
     * Page size for the next request: 15 or 10 on a fresh load depending on list mode, and 25 for
     * each load-more.
     */
    private int fetchCount;

    public static SummaryViewFragment getInstance(int perspective) {
        SummaryViewFragment fragment = new SummaryViewFragment();
        Bundle args = new Bundle();
        args.putInt("selected_perspective", perspective);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getEmpyText() {
        String emptyText;

        // My News has two empty cases: with no favourite topics the empty action is shown,
        // otherwise only a no-results message.
        if (mSelectedTopic.equals(getString(R.string.topicMyNews))) {
            TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(getActivity());
            List<Integer> listTopicTypes = new ArrayList<>();
            listTopicTypes.add(Constants.FAVOURITE);
            listTopicTypes.add(Constants.FAVOURITE_AND_READ_LATER);
            if (mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes).size() == 0) {
                mEmptyAction.setVisibility(View.VISIBLE);
                emptyText = getString(R.string.no_topics_selected);
            } else {
                mEmptyAction.setVisibility(View.GONE);
                emptyText = getString(R.string.no_results_my_topics);
            }

        } else if (mSelectedTopic.equals(getString(R.string.notifications))) {
            emptyText = getString(R.string.no_results_notifications);
        } else {
            emptyText = getString(R.string.no_results_custom_topic,
                    mSelectedTopic);
        }
        return emptyText;
    }

    @Override
    public void refresh(boolean showProgress) {

        // The timestamp key is per perspective, for example "last_refresh_time3" for perspective
        // 3.
        String key = "last_refresh_time" + mPerspective;
        long lastRefresh = SharedPreference.readLong(key, 0L);
        // Skips a non-forced refresh within Constants.MINUTE_MILLIS of the last one for this
        // perspective, but only when visible data already exists. Example: a swipe soon after the
        // last refresh while 12 articles are visible only stops the spinner.
        if (System.currentTimeMillis() - lastRefresh <= Constants.MINUTE_MILLIS && !showProgress && totalVisibleAritclesFetched != 0) {
            // even though if we don't want to refresh we have to notify swipetorefresh that we are done
            // to dismiss the swiperefreshprogress
            setListTaskCompleted();
            return;
        }

        LogUtils.LOGI(TAG, String.format("refreshing perspective %d , forced %b", mPerspective, showProgress));

        // Stamped before fetching, so the throttle counts from the start of this refresh even if
        // the fetch then fails.
        SharedPreference.writeLong(key, System.currentTimeMillis());
        super.refresh(showProgress);

        // reset the task
        if (mTask != null)
            mTask.cancel(true);

        // Cancelling the old task marks it cancelled, which lets getClusterData start a new one at
        // once; the counters below restart paging from offset zero.
        isFirstLoad = true;
        isDoneLoading = false;
        fetchCount = (mListMode == Constants.MODE_COLLAPSED) ? 15
                : 10;
        totalVisibleAritclesFetched = 0;
        totalAritclesFetched = 0;
        maxArticles = 0;

        fetchData();

    }

    @Override
    public void fetchData() {
        // Expires this topic's cache entry and zeroes the value stored under the topic name, then
        // asks for a first page rather than a load-more.
        CacheUtil.forceExpiration(getTopicCacheKey());
        SharedPreference.writeInteger(mSelectedTopic, 0);

        getClusterData(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_clusters,
                container, false);
        // if the user scrolls by 5 items and data hasn't arrived yet we show
        // loading item
        mLazyScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // Loads more only while rows are showing, paging is unfinished, no task is
                // running, something visible has been fetched and the network is up. Example:
                // first 20, 6 visible and threshold 5 give 31, above a total of 30, so the next
                // page is requested.
                if (visibleItemCount != 0
                        && !isDoneLoading
                        && !isLoading
                        && totalVisibleAritclesFetched > 0
                        && NetworkUtil.isNetworkAvailable(getActivity())
                        && (firstVisibleItem + visibleItemCount
                        + LAZY_LOAD_THRESOLD > totalItemCount)) {

                    // The loading footer is added only while the list has at most one footer, and
                    // the adapter is then told to redraw.
                    if (mListView.getFooterViewsCount() <= 1) {
                        mListView.addFooterView(mFooter);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    fetchCount = 25;
                    getClusterData(true);
                }
            }
        };
        // Read first, because the rows restored below are looked up in DataManager by perspective.
        mPerspective = getArguments().getInt("selected_perspective", 0);
        initViews(view);

        // Restores paging state written by onSaveInstanceState; if DataManager holds no rows for
        // this perspective, the fragment falls back to a first load.
        if (savedInstanceState != null) {
            totalAritclesFetched = savedInstanceState.getInt("bundle_cluster_id");
            totalVisibleAritclesFetched = savedInstanceState.getInt("bundle_total_fetched_filtered");
            maxArticles = savedInstanceState.getInt("bundle_max_results");
            isDoneLoading = savedInstanceState.getBoolean("bundle_done_loading");
            isFirstLoad = savedInstanceState.getBoolean("bundle_first_load");

            List<Clusters> oldData = DataManager.getInstance().getClusters(mPerspective);
            if (!oldData.isEmpty()) {
                mAdapter.addData(oldData, false);
                showProgress(false);
            } else {
                isFirstLoad = true;
            }
            if (isDoneLoading) {
                showAllDoneIfNeeded();
            }

        } else {
            isFirstLoad = true;
        }

        // The notifications topic counts as visible from the start, which turns on the ad wiring
        // and the first-page analytics event that otherwise wait for setUserVisibleHint.
        if (mSelectedTopic.equals(getString(R.string.notifications))) {
            isVisible = true;
        }

        if (isVisible && includingNativeAds != null)
            NativeAdsManager.getInstance(getActivity()).setAdConsumer(includingNativeAds);

        mSwipeToRefresh = (SwipeRefreshLayout) view.findViewById(
                R.id.swipe_view);
        mSwipeToRefresh.setColorSchemeColors(getResources().getColor(
                R.color.primary), getResources().getColor(R.color.secondary));
        mSwipeToRefresh
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        mSwipeToRefresh.setRefreshing(true);
                        // With nothing fetched yet the refresh is forced so the throttle in
                        // refresh cannot skip it; otherwise the throttle applies.
                        if (totalAritclesFetched == 0) {
                            refresh(true);
                        } else {
                            refresh(false);
                        }
                    }
                });

        mFooter = LayoutInflater.from(getActivity()).inflate(
                R.layout.list_footer_loading, null);
        resizeFont();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // load from scratch unless restored state already holds visible data
        if (savedInstanceState == null
                || totalVisibleAritclesFetched == 0) {
            refresh(true);
        }
    }

    public void setListTaskCompleted() {
        // Posted to the list's queue so the spinner is stopped on the UI thread after pending list
        // work; it does nothing when no refresh spinner is showing.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (mSwipeToRefresh.isRefreshing())
                    mSwipeToRefresh.setRefreshing(false);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        if (includingNativeAds != null) includingNativeAds.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTask != null) mTask.cancel(true);
        if (includingNativeAds != null) includingNativeAds.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (CacheUtil.isCacheExpired(getTopicCacheKey())) {
            // the cache expired, so force reset the data in the adapter
            SharedPreference.writeInteger(mSelectedTopic, 0);
            refresh(true);
        }
    }

    private String getTopicCacheKey() {
        // Example: topic "Sports" in perspective 1 gives "SharePref_Sports1".
        return "SharePref_" + mSelectedTopic + mPerspective;
    }

    @Override
    public void onStop() {
        if (mAdapter != null) {
            // Saves the rows shown so far so onCreateView can refill the adapter after recreation
            // without refetching.
            DataManager.getInstance().storeClusters(mAdapter.getData(), mPerspective);
        }
        super.onStop();
    }

    @Override
    public int onReceived(List<Clusters> data, String selectedTopic,
                          int maxResults, boolean isLoadMore, int fetchedInTaskFiltered, int fetchedInTask, String lang) {
        LogUtils.LOGI("TASK", String.format("Task received %1$d items in perspective %2$d \n" +
                        "maxResult: %3$d , fetchedInTask: %4$d, totalFetched %5$d \n",
                data.size(), mPerspective, maxResults, fetchedInTask, totalAritclesFetched));


        // Results that arrive after the fragment has left its activity are dropped, and 0 is
        // returned to the task.
        if (isRemoving() || !isAdded() || isDetached()
                || getActivity() == null)
            return 0;

        // Both running totals grow with each page; paging is done once the raw total equals
        // maxResults. Example: maxResults 40 and pages of 15 and 25 reach 40, so isDoneLoading
        // becomes true and no further load-more starts.
        totalAritclesFetched += fetchedInTask;
        // the data that the user sees
        totalVisibleAritclesFetched += fetchedInTaskFiltered;

        maxArticles = maxResults;
        isDoneLoading = totalAritclesFetched == maxArticles;
        LogUtils.LOGI("TASK", " showing data with " + lang + " and isloadmore " + isLoadMore);

        // Rows reach the list only once the visible total is above zero; if paging finishes with
        // it still zero, showAllDoneIfNeeded shows the empty text instead.
        if (totalVisibleAritclesFetched > 0) {
            showClusterData(data, isLoadMore);
        }

        setListTaskCompleted();
        if (isDoneLoading) {
            showAllDoneIfNeeded();
        }

        // Only the first page hides the full-screen progress and, when the page is visible to the
        // user, reports maxResults to analytics.
        if (isFirstLoad) {
            showProgress(false);
            isFirstLoad = false;

            if (isVisible) {
                setupFlurryEvent(maxResults);
            }
        }

        // Cleared last; from here the scroll listener may request the next page.
        isLoading = false;
        return totalAritclesFetched;
    }

    @Override
    public void onError() {
        if (isRemoving() || !isAdded() || isDetached())
            return;

        setListTaskCompleted();
        isLoading = false;
        LogUtils.LOGI(TAG, " TASK nError ");

        // With nothing visible yet the error replaces the list; otherwise the loaded rows stay and
        // only the loading footer is removed.
        if (totalVisibleAritclesFetched == 0) {
            showNetworkErrorText();
            showProgress(false);
        } else {
            mListView.removeFooterView(mFooter);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showAllDoneIfNeeded() {
        // With visible rows the loading footer gives way to the all-done view; a finished run with
        // no visible rows shows the empty text instead.
        if (totalVisibleAritclesFetched > 0) {
            mListView.removeFooterView(mFooter);
            showAllDoneView();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            showEmptyText();
        }
    }

    public void getClusterData(boolean isFromLoadMore) {
        // A new task starts only when none exists or the previous one was cancelled or finished,
        // so repeated load-more requests during a fetch are ignored.
        if (mTask == null || mTask.isCancelled()
                || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (NetworkUtil
                    .isNetworkAvailable(getActivity())) {
                if (!isRemoving() && isAdded()
                        && !isDetached()) {
                    // My News needs favourite topics to build its request URL; when that URL comes
                    // out empty, the empty text is shown and no task starts.
                    if (isMyNewsTopic()) {
                        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(getActivity());

                        List<Integer> listTopicTypes = new ArrayList<>();
                        listTopicTypes.add(Constants.FAVOURITE);
                        listTopicTypes.add(Constants.FAVOURITE_AND_READ_LATER);
                        List<Topic> mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);

                        if (TextUtils.isEmpty(CommonUtilities.getMyTopicUrl(mTopicList))) {
                            showEmptyText();
                            return;
                        }
                    }
                    mTask = new GetClustersTask(
                            getActivity(), isFromLoadMore, this, mPerspective);
                    if (isFirstLoad)
                        showProgress(true);
                    isLoading = true;
                    LogUtils.LOGI(TAG, " TASK fetch ");

                    // The request uses the raw total as its offset and fetchCount as its size, for
                    // example offset 10 and size 25 for the first load-more after a 10-article
                    // page; the topic name is the task's second parameter.
                    mTask.execute(getApiUrl(totalAritclesFetched, fetchCount, mPerspective, isVisible), mSelectedTopic);
                }
            } else {
                // Without a network connection the spinner is stopped and the error screen is
                // shown even when rows were already loaded.
                setListTaskCompleted();
                Toast.makeText(getActivity(),
                        R.string.check_internet_connection_,
                        Toast.LENGTH_LONG).show();
                showNetworkErrorText();
                AnalyticsManager.log("Network error reported");
            }
        }
    }

    private void showNetworkErrorText() {
        mListView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyText.setText(getString(R.string.timeout_error));
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_sad_face), null, null);
        mEmptyText.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));
    }

    @SuppressWarnings("unused")
    private void clearNotificationAfterSummaryWasLoaded() {
        if (getActivity().getIntent().getStringExtra(
                "NOTIFICATION") != null) {
            getActivity().getIntent().putExtra("NOTIFICATION",
                    (String) null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible also decides whether onReceived logs the first-page event, and it is passed to
        // getApiUrl.
        isVisible = isVisibleToUser;
        if (isVisible && includingNativeAds != null)
            NativeAdsManager.getInstance(getActivity()).setAdConsumer(includingNativeAds);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onCreateView; "bundle_cluster_id" holds the raw
        // fetched count, not a cluster id.
        outState.putInt("bundle_cluster_id",
                totalAritclesFetched);
        outState.putInt("bundle_total_fetched_filtered", totalVisibleAritclesFetched);
        outState.putInt("bundle_max_results", maxArticles);
        outState.putBoolean("bundle_first_load", isFirstLoad);
        outState.putBoolean("bundle_done_loading", isDoneLoading);

    }

    /**
     * Scroll to the top
     */
    @SuppressWarnings("unused")
    private void scrollToTop() {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelectionFromTop(0, 0);
            }
        });
    }


}
