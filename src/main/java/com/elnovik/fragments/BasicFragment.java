/*
 * Base fragment for the news list screens: it wires a list, an empty-state panel, a progress
 * animation and a news adapter (wrapped in a native-ads adapter when an ad unit ID exists), and
 * keeps them in step with app-wide local broadcasts. onAttach stores the hosting MainActivity,
 * onCreate registers the broadcast receiver and reads the selected topic from that activity, and
 * initViews builds the views and adapters that most other methods use, so it must have run before
 * them. Subclasses supply fetchData and the empty message; getApiUrl picks the server URL from the
 * selected topic. While the list scrolls, images are preloaded through Glide's ListPreloader,
 * which asks this class for photos by position.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.DataManager;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowItem;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.Topic;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.IAPHelper;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.NewsListAdapter;
import com.elnovik.viewadapters.NewsListAdapterWithNativeAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own Glide preload model provider and as the list's scroll listener, so scroll events
 * reach both the preloader and an optional lazy-load listener.
 */
public abstract class BasicFragment extends Fragment implements ListPreloader.PreloadModelProvider<Photo>, AbsListView.OnScrollListener {


    /**
     * Optional extra listener, not set in this class; only onScroll is forwarded to it, after the
     * preloader has seen the event.
     */
    AbsListView.OnScrollListener mLazyScrollListener;


    protected ListView mListView;
    protected String TAG = "BasicFragment";
    protected ViewGroup mEmpty;
    protected NewsListAdapter mAdapter;
    protected TextView mEmptyText, mEmptyAction;
    private ImageView mProgressAnim;
    private RelativeLayout mParent;
    protected SwipeRefreshLayout mSwipeToRefresh;
    /**
     * Non-null only when a DFP native unit ID exists; the ListView then shows this wrapper, so
     * list positions differ from mAdapter positions.
     */
    protected NewsListAdapterWithNativeAds includingNativeAds;
    /**
     * Footer row holding the all_done view; kept hidden until showAllDoneView, and hidden again on
     * each refresh.
     */
    private View allDoneView;

    private IAPHelper iapHelper;

    /**
     * Read from SharedPreference in onCreate, then reread from UIUtils when the list mode
     * broadcast arrives or fonts are resized.
     */
    int mListMode;
    /**
     * Compared with string resources to choose the URL, analytics labels and broadcast handling;
     * it must be non-null because equals is called on it.
     */
    protected String mSelectedTopic;
    protected MainActivity activity;
    /**
     * Not assigned in this class, so it stays 0 unless a subclass sets it; passed to URL builders,
     * the ads adapter and the clusters cache.
     */
    protected int mPerspective;

    protected ImageLoader imgLoader;
    private ListPreloader<Photo> mPreLoader;

    /**
     * Set the divider according to list mode
     */
    protected void onListModeChanged() {
        // Collapsed mode separates rows with a 1px gray line, and every other mode has no divider;
        // initViews applies the same rule on creation.
        if (UIUtils.getListMode(getActivity()) == Constants.MODE_COLLAPSED) {
            mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray_1)));
            mListView.setDividerHeight(1);
        } else {
            mListView.setDivider(null);
        }
    }

    /**
     * Takes the text_size_big dimension, converts it to sp and adds a stored increment, using a
     * separate key in collapsed mode. Example: if the dimension comes out at 18sp and
     * font_size_collapsed holds 2, both empty-state texts become 20sp.
     */
    public void resizeFont() {
        int fontIncrement = SharedPreference.readInteger("font_size", 0);
        mListMode = UIUtils.getListMode(getActivity());
        if (mListMode == Constants.MODE_COLLAPSED) {
            fontIncrement = SharedPreference.readInteger("font_size_collapsed", 0);
        }
        int textSizePx = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_big);
        float sp = CommonUtilities.pixelsToSp(getActivity(), textSizePx);
        sp += fontIncrement;
        mEmptyAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        mEmptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // The adapter may be null before initViews, so its font update is skipped then.
        if (mAdapter != null)
            mAdapter.updateFontSize();
    }

    // broadcast receiver for handling local events
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Each action is tested with its own if, so exactly one branch runs per intent; the action
        // must be non-null for equals.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("event_topics_changed")) {
                boolean blocked = intent.getBooleanExtra("topic_block", false);
                boolean fromDrawer = intent.getBooleanExtra("event_from_drawer", false);
                // Reads as (My News and not blocked) or fromDrawer. Example: on My News with
                // blocked false the list reloads; on another topic with blocked true and not from
                // the drawer, blocked topics are filtered out of the loaded data instead.
                if (mSelectedTopic.equals(getString(R.string.topicMyNews)) && !blocked || (fromDrawer)) {
                    refresh(true);
                } else if (mAdapter != null && blocked) {
                    mAdapter.filterBlockedTopics();
                    // Filtering can remove every item, in which case the empty panel replaces the
                    // list.
                    if (mAdapter.getData().size() == 0)
                        showEmptyText();
                }
            }

            if (intent.getAction().equals("event_sources_changed")) {
                boolean blocked = intent.getBooleanExtra("blocked_source", false);
                if (mAdapter != null) {
                    // Source status is updated before either reloading or filtering, whichever the
                    // blocked flag selects.
                    mAdapter.onSourceStatusChanged();
                }
                if (!blocked) {
                    refresh(true);
                } else if (mAdapter != null) {
                    mAdapter.filterBlockedSources();
                    if (mAdapter.getData().size() == 0)
                        showEmptyText();
                }
            }

            if (intent.getAction().equals("event_list_mode")) {
                mListMode = UIUtils.getListMode(context);
                onListModeChanged();
                // Both the ads wrapper and the inner adapter need the new mode, since each lays
                // out its own rows.
                if (includingNativeAds != null) {
                    includingNativeAds.changeListMode();
                }
                if (mAdapter != null) {
                    mAdapter.changeListMode();
                    if (mAdapter.getData().size() == 0) {
                        showEmptyText();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }

            if (intent.getAction().equals("event_font"))
                resizeFont();

            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED")) {
                LogUtils.LOGI(TAG, "New event : read state changed");
                // Read-later IDs and the read-cluster map are reread from the database and pushed
                // to the adapter so row read markers match stored state.
                List<Long> ids = ItemMetaDataDbAdapter.getInstance(getActivity())
                        .getReadLaterItemsIds();
                HashMap<Long, boolean[]> readClusterMap = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadClusterMap();
                if (mAdapter != null) {
                    mAdapter.updateReadItems(ids, readClusterMap);
                }
            }

            if (intent.getAction().equals("event_remove_gi")) {
                LogUtils.LOGI(TAG, "New event : remove grow item");
                // Without the extra, the grow item type defaults to GrowItem.G_PLUS.
                int type = intent.getIntExtra("grow_item_type", GrowItem.G_PLUS);
                if (mAdapter != null)
                    mAdapter.removeGrowItem(type);

            }

            if (intent.getAction().equals("event_language_changed")) {
                LogUtils.LOGI(TAG, "New event : lang changed");
                // Cached clusters for this perspective are cleared first so the refresh cannot
                // show items in the previous language.
                DataManager.getInstance().getClusters(mPerspective).clear();
                refresh(true); // refresh the list
            }
        }
    };

    /** refresh the view, children should take action on invocation of this method */
    public void refresh(boolean clear) {
        // The base version ignores clear; it hides the all-done footer and redraws the current
        // data, and it needs allDoneView from initViews.
        if (mAdapter != null) {
            allDoneView.findViewById(R.id.all_done).setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads list data; how and when is up to each subclass.
     */
    public abstract void fetchData();
    /**
     * Supplies the message shown by showEmptyText.
     */
    public abstract String getEmpyText();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // when fragment is created we register for local events
        IntentFilter filter = new IntentFilter("event_topics_changed");
        filter.addAction("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        filter.addAction("event_list_mode");
        filter.addAction("event_sources_changed");
        filter.addAction("event_remove_gi");
        filter.addAction("event_language_changed");
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment, including while its view is recreated.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        // Defaults to 0 when no list mode has been stored; the image loader is built with this
        // mode.
        mListMode = SharedPreference.readInteger("list_mode", 0);
        imgLoader = new ImageLoader(getActivity(), mListMode);

        // get selected topic
        mSelectedTopic = activity.getSelctedTopic();


        // onAttach runs before onCreate, so activity is already set when the selected topic is
        // read just above.
        iapHelper = new IAPHelper(getActivity());

    }

    /**
     * Shows the loader / progress listBG
     *
     * @param toShow boolean to decide.
     */
    public void showProgress(boolean toShow) {
        // The animation drawable is set again on each call and read back, so start and stop act on
        // the drawable currently on the view.
        mProgressAnim.setBackgroundResource(R.drawable.progress_bar_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) mProgressAnim.getBackground();
        if (toShow) {
            mListView.setVisibility(View.GONE);
            hideEmptyText();
            mParent.setBackgroundColor(getResources().getColor(R.color.loading_background));
            mProgressAnim.setVisibility(View.VISIBLE);
            frameAnimation.start();
        } else {
            mParent.setBackgroundColor(getResources().getColor(R.color.default_bg));
            frameAnimation.stop();
            mProgressAnim.setVisibility(View.GONE);
            // The list is shown again only when the empty panel is not visible, so hiding progress
            // does not cover an empty state.
            if (mEmpty.getVisibility() != View.VISIBLE) mListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (includingNativeAds != null)
            includingNativeAds.onResume();

        if (mAdapter != null) {
            // Grow items are rebuilt on each resume, then the list is redrawn to show them.
            mAdapter.initGrowItems();
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Initialize the views
     *
     * @param v view
     */
    public void initViews(View v) {
        mListView = (ListView) v.findViewById(R.id.listView);
        // Inflated without a parent and added as a footer, so it scrolls at the end of the list.
        allDoneView = LayoutInflater.from(getActivity()).inflate(R.layout.all_done_view, null, false);
        allDoneView.findViewById(R.id.all_done).setVisibility(View.GONE);
        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        mListView.addFooterView(allDoneView);
        if (UIUtils.getListMode(getActivity()) == Constants.MODE_COLLAPSED) {
            mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray_1)));
            mListView.setDividerHeight(1);
        } else {
            mListView.setDivider(null);
        }
        mEmpty = (ViewGroup) v.findViewById(R.id.empty_view);
        mEmptyText = (TextView) v.findViewById(R.id.txtEmptyNewsList);
        mEmptyAction = (TextView) v.findViewById(R.id.empty_action);
        // ORing keeps the existing paint flags and adds only the underline.
        mEmptyAction.setPaintFlags(mEmptyAction.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mEmptyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty-state action opens the drawer on its popular tab.
                activity.openDrawerInPopularTab();
            }
        });

        mProgressAnim = (ImageView) v.findViewById(R.id.progress);
        mParent = (RelativeLayout) v.findViewById(R.id.parent);
        mSwipeToRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_view);
        mSelectedTopic = activity.getSelctedTopic();
        // One size provider is shared by the adapter and the preloader, so sizes measured on the
        // adapter's views drive the preloaded image sizes.
        ViewPreloadSizeProvider<Photo> preloadSizeProvider = new ViewPreloadSizeProvider<>();
        mAdapter = new NewsListAdapter(getActivity(), preloadSizeProvider);

        // With an ad unit ID the ListView gets the ads wrapper around mAdapter; otherwise it gets
        // mAdapter directly.
        if (ElnoVikApplication.getDFPNativeUnitID() != null) {
            includingNativeAds = new NewsListAdapterWithNativeAds(getActivity(), mAdapter, mPerspective);
            mListView.setAdapter(includingNativeAds);
        } else
            mListView.setAdapter(mAdapter);


        // The preloader fetches images up to 3 items ahead of the visible rows.
        mPreLoader = new ListPreloader<>(this, preloadSizeProvider, 3);
        // This fragment receives scroll events and forwards them to the preloader and the lazy
        // listener.
        mListView.setOnScrollListener(this);
    }

    /**
     * Hides empty text view
     */
    public void hideEmptyText() {
        mEmpty.setVisibility(View.GONE);
    }

    /**
     * Shows empty text view
     */
    public void showEmptyText() {
        // Hides the list and shows the subclass message with a sad-face icon above it, padded
        // 16dp.
        mListView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyText.setText(getEmpyText());
        mEmptyText.setVisibility(View.VISIBLE);
        mEmptyText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_sad_face), null, null);
        mEmptyText.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));
    }

    /**
     * Get the api calling url
     *
     * @param recordsAlreadyFetched : basically its your currently loaded items.
     * @param recordsToFetch        : how much more do you want to load.
     * @return string representing the apiUrl.
     */
    public String getApiUrl(int recordsAlreadyFetched, int recordsToFetch, int perspective, boolean isVisible) {
        LocaleManager localeManager = LocaleManager.getInstance();
        String apiUrl;
        // All News, My News and Notifications match fixed string resources; any other topic is
        // treated as a single topic name for the URL.
        if (mSelectedTopic.equals(getResources().getString(R.string.topicAllNews))) {
            apiUrl = localeManager.getAllNewsURL(recordsAlreadyFetched, recordsToFetch, perspective);
        } else if (mSelectedTopic.equals(getResources().getString(R.string.topicMyNews))) {
            TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(getActivity());
            List<Integer> listTopicTypes = new ArrayList<Integer>();

            // My News requests the topics whose stored type is FAVOURITE or
            // FAVOURITE_AND_READ_LATER.
            listTopicTypes.add(Constants.FAVOURITE);
            listTopicTypes.add(Constants.FAVOURITE_AND_READ_LATER);

            List<Topic> mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);


            // Analytics is logged only for a valid topic on a visible tab, with the favorite-topic
            // count.
            if(CommonUtilities.isValidFlurryTopic(mSelectedTopic, getActivity()) && isVisible) {
                AnalyticsManager.log("User selected tab " + mSelectedTopic,
                        EventParameter.from("number of favorite topics", mTopicList.size()));
            }
            apiUrl = localeManager.getMyTopicsURL(recordsAlreadyFetched, recordsToFetch, perspective, mTopicList);
        } else if (mSelectedTopic.equals(getResources().getString(R.string.notifications))) {
            apiUrl = localeManager.getNotificationsURL(recordsAlreadyFetched, recordsToFetch);
            // summaryID comes from the hosting activity's intent, and 0 means none. Example: 42
            // gives the notifications URL followed by "?summaryID=42".
            long summaryID = getActivity().getIntent().getLongExtra("summaryID", 0);
            if (summaryID != 0)
                apiUrl = apiUrl + "?summaryID=" + summaryID;
        } else {
            apiUrl = localeManager.getTopicURL(recordsAlreadyFetched, recordsToFetch, mSelectedTopic, perspective);
        }
        LogUtils.LOGI("Api URL :", apiUrl);
        return apiUrl;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must be a MainActivity; otherwise the ClassCastException is rethrown with a
            // clearer message.
            this.activity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " This fragment activity must be TabsFragmentActivity ");
        }
    }

    public boolean isMyNewsTopic() {
        // Case-insensitive, unlike the exact equals used in the broadcast handler and getApiUrl.
        return mSelectedTopic.equalsIgnoreCase(getString(R.string.topicMyNews));
    }

    public void showClusterData(List<Clusters> data, boolean isFromLoadMore) {
        // isFromLoadMore is passed to the adapter as is, then the empty panel is hidden.
        mAdapter.addData(data, isFromLoadMore);
        hideEmptyText();
    }

    /**
     * Flurry analytics info set
     */
    protected void setupFlurryEvent(int size) {

        // Each known topic maps to a fixed View label; any other topic is logged as One of My
        // Topics along with its name.
        EventParameter param1 = EventParameter.from("Number of items in view", size);
        if (mSelectedTopic.equalsIgnoreCase(getResources().getString(R.string.topicAllNews))) {
            AnalyticsManager.log("User changed view", param1,
                    EventParameter.from("View", "All News"));
        } else if (mSelectedTopic.equalsIgnoreCase(getResources().getString(R.string.topicMyNews))) {
            AnalyticsManager.log("User changed view", param1,
                    EventParameter.from("View", "My News"));
        } else if (mSelectedTopic.equalsIgnoreCase(getResources().getString(R.string.topicReadLater))) {
            AnalyticsManager.log("User changed view", param1,
                    EventParameter.from("View", "Saved items"));
        } else if (mSelectedTopic.equalsIgnoreCase(getResources().getString(R.string.notifications))) {
            AnalyticsManager.log("User changed view", param1,
                    EventParameter.from("View", "Notifications"));
        } else {
            AnalyticsManager.log("User changed view",
                    param1,
                    EventParameter.from("View", "One of My Topics"),
                    EventParameter.from("Topic", mSelectedTopic));
        }
    }

    public void showAllDoneView() {
        // Reveals the footer message; refresh hides it again.
        allDoneView.findViewById(R.id.all_done).setVisibility(View.VISIBLE);
    }

    @Override
    public List<Photo> getPreloadItems(int position) {
        List<Photo> photos;

        // With no adapter or no data there is nothing to preload, so an empty list is returned.
        if (mAdapter == null || mAdapter.getData().size() == 0) {
            photos = new ArrayList<>();
        } else {
            if (includingNativeAds != null) {
                // The preloader counts rows in the ads wrapper, so the position is mapped back to
                // mAdapter's index before lookup.
                position = includingNativeAds.getRealPosition(position);
            }

            // Positions from getCount() - 1 up return nothing. Example: with 10 rows, positions 0
            // to 8 can preload but 9 cannot.
            if (position >= mAdapter.getCount() - 1) {
                photos = new ArrayList<>();
            } else {
                LogUtils.LOGI(TAG, "Pre loading image at " + position);
                photos = new ArrayList<>();

                // grow item rows carry no photo to preload
                if (mAdapter.getItemViewType(position) != NewsListAdapter.EXPANDED_GROW_ITEM &&
                        mAdapter.getItemViewType(position) != NewsListAdapter.COLLAPSED_GROW_ITEM) {
                    // Each non-grow row contributes exactly one photo, that of its item.
                    photos.add(mAdapter.getItemByPosition(position).getPhoto());
                }
            }
        }
        return photos;
    }

    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(Photo item) {
        LogUtils.LOGI(TAG, "Pre-load request of " + item.getUrl());
        // The request comes from imgLoader, which was built with the list mode read in onCreate.
        return imgLoader.loadImage(item);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the preloader receives scroll state changes; the lazy listener does not.
        mPreLoader.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The preloader sees each scroll first, then the lazy listener if one is set.
        mPreLoader.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (mLazyScrollListener != null)
            mLazyScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

}
