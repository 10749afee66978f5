/*
 * Shows one related item as a scrolling list with its preview text and, when comments are enabled,
 * its comments. On view creation the item is read from the local database; if it is not there, a
 * cluster fetch task loads it, and either path then calls fetchPreviewAndComments, which starts
 * the preview text task and a main-thread handler loop that refetches comments every 30 seconds.
 * Font changes made in a popup are written to shared preferences and announced by a local
 * broadcast, which the registered receiver turns into an adapter text size update. onStop cancels
 * unfinished tasks and the comment loop, and onStart starts again whatever was cancelled.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elnovik.ItemViewActionListener;
import com.elnovik.R;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.RelatedItems;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetPreviewTextTask;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.tasks.GetSingleCommentTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.ItemViewAdapter;

public class ItemViewFragment extends Fragment {
    private RelatedItems relatedItem;
    private ItemViewAdapter mAdapter;
    /**
     * Passed to the adapter with the item, and picks the analytics "From" value: "Summary" when
     * true, "More coverage" when false.
     */
    private boolean isShowingCluster;
    /**
     * Server id read from the arguments; it keys the database lookup, the cluster fetch and the
     * comments fetch.
     */
    private long relatedId;
    private Animation extra_zoom_in_animation;
    private ItemViewActionListener itemViewActionListener;
    //font
    int fontIncrement;
    private PopupWindow popup;
    private RecyclerView recyclerView;
    private ContentLoadingProgressBar progress;
    private GetSingleClusterTask singleClusterTask;
    /**
     * Kept so onStart can build a fresh cluster task around the same callbacks after onStop
     * cancelled the previous one.
     */
    private GetSingleClusterTask.GetSingleClusterTaskListener singleClusterListener;

    public static String TAG = "ItemView";

    /**
     * Cached preview text, saved in onSaveInstanceState so a recreated fragment shows it without
     * fetching again.
     */
    private String mPreviewText;
    /**
     * Mirrors setUserVisibleHint; the preview task logs its analytics event only while this is
     * true.
     */
    private boolean isVisible;
    private GetPreviewTextTask previewTextTask;
    /**
     * Bound to the main looper so the comment refresh runnable and its 30 second reposts run on
     * the UI thread.
     */
    private Handler mHandler;
    private CommentsManager commentsMgr;
    /**
     * scrollToComment does nothing until both flags are true, whichever fetch finishes last.
     */
    private boolean commentsFetched, previewTextFetched;
    private GetSingleCommentTask commentsTask;

    /**
     * A commentId of -1 means no comment to scroll to, since scrollToComment treats -1 as absent.
     */
    public static ItemViewFragment getInstance(long relatedItemId, boolean isShowingCluster, long commentId) {
        ItemViewFragment f = new ItemViewFragment();
        Bundle args = new Bundle();
        args.putLong("bundle_rel_item_id", relatedItemId);
        args.putBoolean("bundle_showing_cluster", isShowingCluster);
        args.putLong("bundle_comment_id", commentId);
        f.setArguments(args);
        return f;
    }

    public ItemViewFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered here and unregistered in onDestroy, so font broadcasts reach the fragment for
        // its whole lifetime, including one sent by this fragment's own changeFont.
        IntentFilter filter = new IntentFilter(
                "event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        LocalBroadcastManager
                .getInstance(getActivity()).registerReceiver(
                mMessageReceiver, filter);

        commentsMgr = CommentsManager.getInstance(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty text is not saved, so a fragment whose preview never arrived fetches it again
        // after recreation.
        if (!TextUtils.isEmpty(mPreviewText)) {
            outState.putString("bundle_pre_text", mPreviewText);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement ItemViewActionListener; the adapter receives it and the
            // analytics event reads currentPagerIndex from it.
            itemViewActionListener = (ItemViewActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " This fragment activity must implement ReadOnWebListener ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_view, container, false);

        mHandler = new Handler(Looper.getMainLooper());

        fontIncrement = SharedPreference.readInteger("font_size", 0);
        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);
        popup = new PopupWindow(getActivity());
        popup.setAnimationStyle(R.style.popupAnimation);
        progress = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        // Hidden at first; it is shown only when the item is missing from the database and must be
        // fetched.
        progress.hide();
        relatedId = getArguments().getLong("bundle_rel_item_id", 0);
        isShowingCluster = getArguments().getBoolean("bundle_showing_cluster", true);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        if (savedInstanceState != null) {
            mPreviewText = savedInstanceState.getString("bundle_pre_text", "");
        }
        LogUtils.LOGI("Related item query", relatedId + "");
        // The long id is narrowed to int for the lookup; a null result sends control to the fetch
        // branch below.
        relatedItem = RelatedItemDBAdapter.getInstance(getActivity()).getRelatedItemsWithServerId((int) relatedId);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new ItemViewAdapter(getActivity(), itemViewActionListener);
        recyclerView.setAdapter(mAdapter);

        if (relatedItem != null) {
            mAdapter.setModels(relatedItem, isShowingCluster);
            fetchPreviewAndComments();

        } else {
            // The list stays hidden behind the spinner until the task reports success or error.
            recyclerView.setVisibility(View.GONE);
            progress.show();
            singleClusterListener = new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onError() {
                    // Guards against callbacks arriving before the views and adapter exist.
                    if (progress != null && mAdapter != null) {
                        progress.hide();
                        mAdapter.setPreviewText(getActivity().getString(R.string.connection_error));
                        mAdapter.setPreviewTextProgressVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(Clusters result) {
                    progress.hide();
                    recyclerView.setVisibility(View.VISIBLE);
                    // The spinner is already hidden and the list shown, so a cancelled task or
                    // detached fragment ends with an empty list.
                    if (singleClusterTask.isCancelled() || !ItemViewFragment.this.isAdded())
                        return;
                    result.setRelatedItems(null);

                    // The picked item is linked back to its cluster through clusters, which
                    // fetchPreviewAndComments and the analytics event read; if the cluster lacks
                    // relatedId, no models are set.
                    relatedItem = result.getRelatedItem(relatedId);
                    if (relatedItem != null) {
                        relatedItem.clusters = result;
                        mAdapter.setModels(relatedItem, isShowingCluster);
                        fetchPreviewAndComments();

                    }
                }
            };
            singleClusterTask = new GetSingleClusterTask(singleClusterListener, getActivity());

            singleClusterTask.execute(relatedId);
        }

        return view;
    }

    /**
     * Cached comments for the item's cluster are shown at once, then the refresh runnable is
     * posted to fetch fresh ones; this relies on getItem().clusters being set.
     */
    private void fetchPreviewAndComments() {
        if (CommentsManager.isEnabled()) {
            ClusterComments clusterComments = commentsMgr.getClusterComments(getItem().clusters.clusterID);
            if (clusterComments != null) {
                mAdapter.setComments(clusterComments);
            }
            // Posted rather than called so the loop lives on mHandler, where onStop and onStart
            // can remove it.
            mHandler.post(fetchCommentsRunnable);
        }
        fetchPreviewText();

    }

    /**
     * One listener serves both popup buttons and picks the direction by view id.
     */
    private void setFontOnClickListeners(View layout) {
        ImageView mImgFontPlus = (ImageView) layout.findViewById(R.id.imgFontPlus);
        ImageView mImgFontMinus = (ImageView) layout.findViewById(R.id.imgFontMinus);
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(extra_zoom_in_animation);
                if (v.getId() == R.id.imgFontPlus) {
                    changeFont(true);
                } else if (v.getId() == R.id.imgFontMinus) {
                    changeFont(false);
                }
            }
        };
        mImgFontPlus.setOnClickListener(mClickListener);
        mImgFontMinus.setOnClickListener(mClickListener);
    }

    /**
     * The stored step is kept within -3 to 3: at 3 a plus click is ignored, at 2 it becomes 3 and
     * is saved; likewise at -3 a minus click is ignored. Only an accepted change is saved and
     * broadcast.
     */
    private void changeFont(boolean increase) {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        if ((increase && fontIncrement > 2) || (!increase && fontIncrement < -2)) {

        } else {
            if (increase) {
                fontIncrement++;
            } else {
                fontIncrement--;
            }

            SharedPreference.writeInteger("font_size_item", fontIncrement);
            // The adapter is not touched here; the broadcast reaches every registered receiver,
            // and this fragment's receiver calls updateTextSize.
            Intent intent = new Intent("event_font");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Inflates the font popup, sizes both buttons to 35 dp wide and the action bar height less
     * CommonUtilities.getSizeInDp(…, 16) tall, then shows it at the top right.
     */
    protected void showPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = (LinearLayout) getActivity().findViewById(R.id.popupRight);
        View layout = layoutInflater.inflate(R.layout.font_popup_layout, viewGroup);

        ImageView imgFontMinus = (ImageView) layout.findViewById(R.id.imgFontMinus);
        ImageView imgFontPlus = (ImageView) layout.findViewById(R.id.imgFontPlus);

        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        int actionbarHeight = (int) styledAttributes.getDimension(0, 0) - CommonUtilities.getSizeInDp(getActivity(), 16);
        // A TypedArray must be recycled once its values are read.
        styledAttributes.recycle();
        imgFontMinus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), actionbarHeight));
        imgFontPlus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), actionbarHeight));
        setFontOnClickListeners(layout);

        popup.setContentView(layout);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        // A background drawable is set so the focusable popup can be dismissed by touching outside
        // it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(getActivity(), 25));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The font action toggles the popup; every item, including this one, still goes to super
        // and its result is returned.
        if (id == R.id.actionFontSize) {
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                showPopupWindow();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rereads the stored step rather than trusting the field, so every instance applies the same
     * saved value.
     */
    private void updateTextSize() {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        mAdapter.onTextSizeChanged(fontIncrement);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the font event changes anything here.
            if (intent.getAction().equals("event_font")) {
                updateTextSize();
            }
            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED")) {
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Rebinds every row on resume; before onCreateView the adapter is null and this is
            // skipped.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Uses the cached text when it is non-empty; otherwise shows the row spinner and runs the task
     * on the thread pool so it is not queued behind other serially executed AsyncTasks.
     */
    private void fetchPreviewText() {
        if (!TextUtils.isEmpty(mPreviewText)) {
            mAdapter.setPreviewTextProgressVisibility(View.GONE);
            mAdapter.setPreviewText(mPreviewText);
        } else {
            mAdapter.setPreviewTextProgressVisibility(View.VISIBLE);

            // Start time captured for the "Load time" analytics value, in milliseconds.
            final long previewTaskStart = System.currentTimeMillis();
            previewTextTask = new GetPreviewTextTask(new GetPreviewTextTask.GetPreviewTextTaskListener() {
                @Override
                public void onError() {
                    if (mAdapter != null) {
                        mAdapter.setPreviewText(getActivity().getString(R.string.connection_error));
                        mAdapter.setPreviewTextProgressVisibility(View.GONE);
                    }
                }

                @Override
                public void onSuccess(String result) {
                    // Pages prepared while not visible to the user load their text without logging
                    // the open event.
                    if (isVisible) {
                        long time = System.currentTimeMillis() - previewTaskStart;
                        String fromValue = "More coverage";
                        if (isShowingCluster) {
                            fromValue = "Summary";
                        }
                        AnalyticsManager.log("User opened on item", EventParameter.from("Source", relatedItem.associatedSource),
                                EventParameter.from("Primary topic of item", relatedItem.clusters.getPrimaryTopic()),
                                EventParameter.from("From", fromValue), EventParameter.from("Item index in summary", itemViewActionListener.currentPagerIndex()),
                                EventParameter.from("Load time", time));

                    }
                    mPreviewText = result;
                    mAdapter.setPreviewText(mPreviewText);
                    mAdapter.setPreviewTextProgressVisibility(View.GONE);
                    previewTextFetched = true;
                    // Marks this half of the scroll condition done; scrollToComment acts only if
                    // comments have also arrived.
                    scrollToComment();

                }
            }, getActivity());
            previewTextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedItem.getItemID());
        }


    }

    /**
     * Each call builds a new task, since an AsyncTask runs only once; on error nothing changes and
     * the next 30 second run tries again.
     */
    private void fetchComments() {
        LogUtils.LOGI(CommentsManager.TAG, " fetching comments");
        commentsTask = new GetSingleCommentTask(getActivity(), new GetSingleCommentTask.GetSingleCommentTaskListener() {
            @Override
            public void onError() {
                LogUtils.LOGI(CommentsManager.TAG, " error fetching comments");

            }

            @Override
            public void onSuccess(ClusterComments clusterComments) {
                commentsFetched = true;
                // Stored in the manager so a later fetchPreviewAndComments can show these comments
                // from cache before the network answers.
                commentsMgr.addComments(clusterComments);
                mAdapter.setComments(clusterComments);
                scrollToComment();
                LogUtils.LOGI(CommentsManager.TAG, " fetched comments");

            }
        });
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
    }

    /**
     * Example: launched with comment id 42, comments arrive first and nothing happens; when the
     * preview arrives, 42 is read, the argument is reset to -1, and the list scrolls to 42's row
     * if the adapter finds it. Later refreshes read -1.
     */
    private void scrollToComment() {

        if (commentsFetched && previewTextFetched) {
            long onLaunchCommentID = getArguments().getLong("bundle_comment_id", -1);
            if (onLaunchCommentID != -1) {
                //clear the argument bundle
                getArguments().putLong("bundle_comment_id", -1);
            }
            if(mAdapter.positionOfComment(onLaunchCommentID)!=-1){
                recyclerView.smoothScrollToPosition(mAdapter.positionOfComment(onLaunchCommentID));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start again what onStop cancelled
        if (singleClusterTask != null && singleClusterTask.isCancelled()) {
            // A cancelled AsyncTask cannot be executed again, so a new task is built with the kept
            // listener.
            singleClusterTask = new GetSingleClusterTask(singleClusterListener, getActivity());
            singleClusterTask.execute(relatedId);
        }
        // If the text had already arrived before cancellation, fetchPreviewText just shows the
        // cached copy.
        if (previewTextTask != null && previewTextTask.isCancelled()) {
            fetchPreviewText();
        }
        // On the first start fetchPreviewAndComments has already posted the runnable; removing it
        // first keeps only one refresh loop running.
        if (relatedItem != null && CommentsManager.isEnabled()) {
            mHandler.removeCallbacks(fetchCommentsRunnable);
            mHandler.post(fetchCommentsRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only unfinished tasks are cancelled, with interruption allowed; onStart checks
        // isCancelled to decide what to restart.
        if (previewTextTask != null && previewTextTask.getStatus() != AsyncTask.Status.FINISHED) {
            previewTextTask.cancel(true);
        }
        if (singleClusterTask != null && singleClusterTask.getStatus() != AsyncTask.Status.FINISHED) {
            singleClusterTask.cancel(true);
        }
        if (commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED) {
            commentsTask.cancel(true);
        }
        // Also removes a pending delayed repost, so no refresh runs while stopped.
        mHandler.removeCallbacks(fetchCommentsRunnable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
    }

    public RelatedItems getItem() {
        return relatedItem;
    }

    /**
     * Fetches comments now and reposts itself every 30000 ms (30 s); the loop ends only when
     * onStop or onStart removes it.
     */
    private Runnable fetchCommentsRunnable = new Runnable() {
        @Override
        public void run() {
            fetchComments();
            mHandler.postDelayed(this, 30000);

        }
    };

    /**
     * The comment's index in the comment list is shifted past the header rows: index 0 becomes row
     * HEADER_ITEMS_COUNT. Row 0 is rebound as well, and the list jumps to the new row.
     */
    public void onCommentPosted(Comment comment, int index) {
        int adapterIndex = index + ItemViewAdapter.HEADER_ITEMS_COUNT;
        mAdapter.notifyItemInserted(adapterIndex);
        mAdapter.notifyItemChanged(0);
        recyclerView.scrollToPosition(adapterIndex);
    }

    public long getRelatedId() {
        return relatedId;
    }
    /**
     * Same shift as onCommentPosted, applied to the reply's index.
     */
    public void onCommentReplied(Comment comment, int replyIndex) {
        int adapterIndex = replyIndex + ItemViewAdapter.HEADER_ITEMS_COUNT;
        mAdapter.notifyItemInserted(adapterIndex);
        mAdapter.notifyItemChanged(0);
        recyclerView.scrollToPosition(adapterIndex);
    }

}
