/*
 * Base activity giving the app's screens a shared toolbar, options menu, topic navigation drawer
 * and search box. Each setUp... method configures the support action bar and records which menu
 * resource onCreateOptionsMenu will inflate. The main-screen variant also wires the drawer, loads
 * popular topics into it and fills a toolbar spinner with four fixed sections plus the favorite
 * topics from TopicDBAdapter. The drawer listener snapshots favorite and blocked topics when the
 * drawer opens. When it closes, it refreshes the spinner and sends a local "event_topics_changed"
 * broadcast if either list changed. The Bundle given to onCreate is kept in a field so later setup
 * calls can restore the drawer mode and the search text, and the lifecycle callbacks report to
 * ElnoVikApplication.
 */
package com.elnovik;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.menu.DrawerSearchTopicView;
import com.elnovik.menu.DrawerTopicMainView;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetPopularTopicTask;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.TopicsDropDownAdapter;
import com.elnovik.views.RateTheAppDialog;
import com.elnovik.views.ShareDialog;
import com.elnovik.views.TopicsWizardDialog;
import com.elnovik.widget.WidgetProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static com.elnovik.utilities.LogUtils.LOGI;

/**
 * Subclasses call setContentView with a layout containing R.id.toolbar and then one setUp...
 * method. onNavListItemClicked, getSearchDataForTopic and onClickTopicSearch are empty here, and
 * isAlwaysExpanded returns false; these are the points subclasses can change.
 */
public class ActionBarFragmentActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Bundle keys written in onSaveInstanceState. The drawer-mode, active-position and
     * content-text keys are read back in setupDrawer.
     */
    private static final String STATE_SPINNER_POSITION = "state_spinnerPosition";
    private static final String STATE_DRAWER_IN_MAIN_VIEW = "state_drawerView";
    private static final String STATE_ACTIVE_POSITION = "state_activePosition";
    private static final String STATE_CONTENT_TEXT = "state_contentText";

    //for drawer
    private DrawerTopicMainView mDrawerTopicMainView;
    private DrawerSearchTopicView mDrawerSearchTopicView;
    private EditText mSearchTopicEdtTxt;
    private ProgressBar searchProgress;
    private DrawerLayout mDrawerLayout;
    private TextView mTxtAddTopic;
    /**
     * Bundle passed to onCreate, kept because setupDrawer and setupSearchView run after onCreate
     * and restore from it. It is null on a fresh start and set back to null in onDestroy.
     */
    private Bundle instaceState;
    /**
     * The one tracked popular-topic or search fetch. A new search or expired-cache popular fetch
     * cancels it while it is RUNNING, and onDestroy cancels it.
     */
    private GetPopularTopicTask mGetPopularTopicTask;

    private ShowcaseView sv;
    public static RateTheAppDialog mRateTheAppDialog;
    /**
     * Last submitted toolbar query. It starts empty, so the first non-empty submit always counts
     * as new in onQueryTextSubmit.
     */
    protected String mSearchString = "";
    protected TopicsDropDownAdapter navListAdapter;
    protected Spinner mSpinner;
    /**
     * Spinner entry that updateNavSpinner tries to keep selected after the list is rebuilt.
     */
    protected String mSelectedTopic;
    protected Animation extra_zoom_in_animation;
    protected Toolbar mToolbar;
    private int mActivePosition;
    private String mContentText;
    /**
     * Read before ElnoVikApplication.activityResumed in onResume, while currentSessionID is read
     * after it, so subclasses can compare the two values.
     */
    protected int oldSessionID;
    protected int currentSessionID;
    private Typeface sansBold;
    /**
     * Menu resource chosen by the most recent setUp... call. 0, set by setupOnlyBackButton, makes
     * onCreateOptionsMenu inflate nothing.
     */
    private int tabMenuId;
    protected InputMethodManager imm;

    /**
     * Items whose icons onCreateOptionsMenu tints with R.color.secondary. Ids that are not in the
     * inflated menu are skipped, so one list serves every menu resource.
     */
    int resIds [] = new int [] {R.id.actionFontSize, R.id.actionSettings, R.id.actionAboutUs, R.id.actionFeedback, R.id.actionShare, R.id.actionOpenSearch, R.id.actionRemoveAds, R.id.actionRate};

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Assigned each time the activity creates a view during layout inflation, so it is set
        // before the drawer, tab and search callbacks that call hideSoftInputFromWindow on it.
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Application with Lifecycle Listener
        LOGI("Lifecycle", "onCreate");
        ElnoVikApplication.activityCreated(this);

        // -1 marks the preference as absent, so the first start time is written once and never
        // overwritten on later launches.
        if(SharedPreference.readLong("application_start_time", -1) == -1) {
            SharedPreference.writeLong("application_start_time", System.currentTimeMillis());
        }

        //To watch read item changes
        IntentFilter filter = new IntentFilter("EVENT_READ_ITEM_CHANGED");
        // Registered here and unregistered only in onDestroy, so the notifications count in the
        // spinner also updates while the activity is stopped.
        LocalBroadcastManager.getInstance(ActionBarFragmentActivity.this).registerReceiver(mMessageReceiver, filter);

        instaceState = savedInstanceState;
        // Reset on every creation; onUserInteraction sets it to true on the first touch or key
        // event.
        userInteraction = false;
        extra_zoom_in_animation = AnimationUtils.loadAnimation(this, R.anim.extra_zoom_in_animation);
        sansBold = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.bold_font));
        // Resets the screen width cached by ImageViewAspectRatioUtil, so a new activity, for
        // example after rotation, does not reuse the old width.
        ImageViewAspectRatioUtil.resetScreenWidth();
    }

    protected  void onDestroy()
    {
        super.onDestroy();

        if(mGetPopularTopicTask!=null){
            // cancel(true) also interrupts the task's background thread if it is running.
            mGetPopularTopicTask.cancel(true);

        }

        instaceState = null;
        // Pairs with the registration in onCreate; skipping it would leave the receiver holding
        // this destroyed activity.
        LocalBroadcastManager.getInstance(ActionBarFragmentActivity.this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //To get session ID
        oldSessionID = ElnoVikApplication.getCurrentSessionID();
        ElnoVikApplication.getinstance().setActivityContext(this);

        //Application with Lifecycle Listener
        ElnoVikApplication.activityResumed();
        currentSessionID = ElnoVikApplication.getCurrentSessionID();

        // Cleared again in onPause, so it is true only between this activity's onResume and
        // onPause.
        Constants.IS_APP_IN_FOREGROUND = true;
        LOGI("Lifecycle", "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        ElnoVikApplication.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        LOGI("Lifecycle", "onStop");
        ElnoVikApplication.activityStopped(this);
    }

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);
        // Every subclass layout passes through here, so mToolbar is found and installed as the
        // support action bar right after inflation, before any setUp... method uses it.
        getToolbar(); // trigger init of toolbar
    }

    protected  Toolbar getToolbar()
    {
        // Looks the view up only once. A layout without R.id.toolbar leaves mToolbar null, and the
        // lookup is retried on the next call.
        if ( mToolbar == null ) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if ( mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    public void setUpMainActivityToolBar()
    {
        // The steps run in order because each depends on the one before it. setupDrawer must run
        // before getPopularTopicData, which fills mDrawerSearchTopicView, and the drawer fields
        // must exist before the navigation click listener uses them.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        tabMenuId = R.menu.tabs;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setupDrawer();

        if (mToolbar != null){
            mToolbar.setTitle("");
            // The navigation icon opens the drawer in the favorite-topic edit view, not in
            // whatever view was last shown.
            mToolbar.setNavigationIcon(R.drawable.ic_drawer);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    setDrawerToEditTopicView();
                }
            });
        }
        // Loads popular topics into the drawer's search view, from the preference cache or the
        // network.
        getPopularTopicData(mDrawerSearchTopicView);

        setupToolbarWithTopics();
    }

    public void setupToolbarWithTopics(){

        // Removes a spinner container left by an earlier call, such as the topics wizard's dismiss
        // handler, so repeated calls do not stack several spinners in the toolbar.
        if ( getToolbar() != null ){
            ViewGroup spinnerContainer = (ViewGroup) getToolbar().findViewById(R.id.spinner_container);
            if ( spinnerContainer != null  )
                getToolbar().removeView(spinnerContainer);
        }

        // The first four entries are fixed sections, followed by favorite topics of both favorite
        // types. With two favorites, the spinner has six entries and the favorites are at
        // positions 4 and 5.
        List<String> dropdownValues = new ArrayList<>();
        dropdownValues.add(getResources().getString(R.string.topicAllNews));
        dropdownValues.add(getResources().getString(R.string.topicReadLater));
        dropdownValues.add(getResources().getString(R.string.notifications));
        dropdownValues.add(getResources().getString(R.string.topicMyNews));
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(this);
        List<Integer> listTopicTypes = new ArrayList<>();
        // favorite topic types, read later or not
        listTopicTypes.add(Constants.FAVOURITE);
        listTopicTypes.add(Constants.FAVOURITE_AND_READ_LATER);
        List<Topic>mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
        for (Topic mTopic:mTopicList) {
            dropdownValues.add(mTopic.getTopicName());
        }

        // Inflated against the toolbar only for layout parameters (attachToRoot is false). The
        // view is added explicitly at the end with MATCH_PARENT parameters.
        final View spinnerContainer = LayoutInflater.from(this).inflate(R.layout.custom_ab_view, getToolbar(), false);
        final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        mSpinner = (Spinner) spinnerContainer.findViewById(R.id.spinner);
        navListAdapter = new TopicsDropDownAdapter(ActionBarFragmentActivity.this, dropdownValues, mSpinner );
        navListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(navListAdapter);

        // The listener is attached in a runnable posted to the spinner's message queue, so it is
        // not yet in place while the adapter is being set in this call.
        mSpinner.post(new Runnable() {
            public void run() {
                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        LOGI("Lifecycle", "Nav Item selected : " + position);
                        onNavListItemClicked(navListAdapter.getItem(position));
                        // Stores the selected position so it can be read again later;
                        // showTopicWizardIfRequired writes the same key.
                        SharedPreference.writeInteger("selected_navigation_item", mSpinner.getSelectedItemPosition());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });
        getToolbar().addView(spinnerContainer, lp);
    }

    /**
     * This variant and the similar ones below call mToolbar directly, so setContentView must
     * already have found a toolbar. Each one picks the menu inflated in the next
     * onCreateOptionsMenu.
     */
    public void setUpActionBarSeettings()
    {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.color.transparent);
        mToolbar.setTitle(R.string.settings);
        tabMenuId = R.menu.menu_settings;
    }

    public void setUpActionBarFeedback()
    {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.color.transparent);
        getSupportActionBar().setTitle(R.string.feedback);
        tabMenuId = R.menu.menu_feedback;
    }

    public void setUpActionBarCoverge(String title)
    {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.color.transparent);
        mToolbar.setTitle(title);
        tabMenuId = R.menu.menu_coverage_video;
    }

    public void setUpActionBarSearch(String title)
    {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.color.transparent);
        mToolbar.setTitle(title);
        tabMenuId = R.menu.menu_search_article;
    }

    public void setupActionBarWebView()
    {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.color.transparent);
        mToolbar.setTitle("");
        tabMenuId = R.menu.menu_webview_activity;
    }

    public void setupActionBarItemView()
    {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.color.transparent);
        getSupportActionBar().setTitle("");
        mToolbar.setTitle("");
        tabMenuId = R.menu.item_view;
    }

    public void setupOnlyBackButton()
    {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.color.transparent);
        mToolbar.setTitle("");
        // 0 leaves the options menu empty; only the back arrow remains.
        tabMenuId = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // With tabMenuId 0, the menu stays empty, but the method still returns true.
        if ( tabMenuId != 0 ) {
            getMenuInflater().inflate(tabMenuId, menu);

            if (tabMenuId == R.menu.tabs) {
                // In portrait, the list-mode item shows the mode a tap would switch to. When the
                // stored mode is expanded, it offers the collapsed icon and title; any other value
                // offers expanded. Landscape has no list-mode item.
                if (!UIUtils.isLandscape(this)) {
                    MenuItem listModeItem = menu.findItem(R.id.list_mode);
                    int currentMode = SharedPreference.readInteger("list_mode", 0);
                    if (currentMode == Constants.MODE_EXPANDED) {
                        listModeItem.setIcon(R.drawable.ic_collapsed_view);
                        listModeItem.setTitle(getString(R.string.list_mode_collapsed));
                    } else {
                        listModeItem.setIcon(R.drawable.ic_summary_view);
                        listModeItem.setTitle(getString(R.string.list_mode_expanded));
                    }
                } else {
                    menu.removeItem(R.id.list_mode);
                }

                // Only the tabs menu has a search action. mSearchView must be assigned before
                // setupSearchView, which configures it.
                searchItem = menu.findItem(R.id.actionOpenSearch);
                mSearchView = (SearchView) searchItem.getActionView();
                setupSearchView(searchItem);
            }

            for (int i = 0; i < resIds.length; i++) {
                MenuItem item = menu.findItem(resIds[i]);
                if ( item != null ) {
                    Drawable newIcon = item.getIcon();
                    // mutate() gives this icon its own drawable state, so the color filter does
                    // not tint other users of the same drawable resource.
                    newIcon.mutate().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
                    item.setIcon(newIcon);
                }
            }
        }
        return true;
    }

    public void setSelectedNavigationItem(int position){
        // The spinner's item-selected listener reacts to this, so a programmatic selection also
        // runs onNavListItemClicked once the posted listener is attached.
        mSpinner.setSelection(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Screens without a drawer treat the home arrow as back. With a drawer, the drawer opens
        // and the item is still passed to super.
        if(item.getItemId() == android.R.id.home){
            if (mDrawerLayout == null) {
                onBackPressed();
                return true;
            }
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupDrawer() {
        // The listener snapshots topic lists on open and compares them on close; see
        // onDrawerStateChangeListener.
        mDrawerLayout.setDrawerListener(onDrawerStateChangeListener);
        // On a fresh start the Bundle is null and both fields keep their defaults (0 and null).
        if (instaceState != null) {
            mActivePosition = instaceState.getInt(STATE_ACTIVE_POSITION);
            mContentText = instaceState.getString(STATE_CONTENT_TEXT);
        }
        mDrawerTopicMainView = (DrawerTopicMainView) mDrawerLayout.findViewById(R.id.drawerTopicMainView);
        mTxtAddTopic = (TextView) mDrawerLayout.findViewById(R.id.txtAddTopic);

        mDrawerSearchTopicView = (DrawerSearchTopicView) mDrawerLayout.findViewById(R.id.drawerTopicSearchView);
        mSearchTopicEdtTxt = (EditText) mDrawerLayout.findViewById(R.id.edtSerchTopic);
        searchProgress = (ProgressBar) mDrawerLayout.findViewById(R.id.searchProgress);
        // Each text change in the drawer search field fetches matching topics into
        // mDrawerSearchTopicView; see getTextWatcher.
        mSearchTopicEdtTxt.addTextChangedListener(getTextWatcher(mDrawerSearchTopicView, searchProgress));
        imgTopicSearch = mDrawerLayout.findViewById(R.id.imgTopicSearch);
        tabSearch = mDrawerSearchTopicView.findViewById(R.id.search_tab_btn);
        // The Done button returns to the edit view and refreshes the home-screen widget.
        mDrawerSearchTopicView.findViewById(R.id.btnDone).setOnClickListener(onClickTopicSearchDoneButton);
        mDrawerSearchTopicView.setOnTabSelectedListener(onTabSelectedListener);

        // set drawer mode
        if (instaceState != null) {
            // true means the favorite-topic main view was visible when state was saved, so the
            // same view is restored; otherwise the search view is shown.
            boolean inMainView = instaceState.getBoolean(STATE_DRAWER_IN_MAIN_VIEW);
            if (inMainView) {
                setDrawerToEditTopicView();
            } else {
                setDrawerToSearchTopicsView();
            }
        }
    }

    /**
     * Builds a watcher so the drawer and the topics wizard (showTopicWizardIfRequired) can share
     * the same search behavior with their own result view and progress bar.
     */
    private TextWatcher getTextWatcher(final DrawerSearchTopicView searchTopicView, final ProgressBar progress) {
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Stored before the emptiness check, so an empty field also resets
                // lastSearchedText to "".
                searchTopicView.lastSearchedText = s.toString();
                // Any non-empty text starts a fetch, so each typed character leads to a new
                // request that replaces the previous one in getSearchData.
                if(!(s.toString().length() == 0)) {

                    getSearchData(s.toString(), searchTopicView, progress);

                } else {
                    // Clear the list otherwise it will show last search results
                    searchTopicView.setSearchResult(null);
                }
            }
        };
        return textWatcher;
    }

    private void getSearchData(String mSearchText, DrawerSearchTopicView searchTopicView, ProgressBar progress) {
        if (NetworkUtil.isNetworkAvailable(ActionBarFragmentActivity.this)) {
            // Only one fetch is tracked. A running one is cancelled so that results for an older
            // string cannot arrive after newer ones.
            if (mGetPopularTopicTask != null && mGetPopularTopicTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                mGetPopularTopicTask.cancel(true);
                mGetPopularTopicTask = null;
            }
            // true marks this task as a search, unlike the popular-topic fetches in
            // getPopularTopicData, which pass false.
            mGetPopularTopicTask = new GetPopularTopicTask(ActionBarFragmentActivity.this, searchTopicView, true);
            mGetPopularTopicTask.setSearchProgress(progress);
            mGetPopularTopicTask.execute(mSearchText);
        } else {
            // With no network, nothing is cancelled or started, and the previous results stay
            // visible.
            Toast.makeText(ActionBarFragmentActivity.this, R.string.check_internet_connection_, Toast.LENGTH_LONG).show();
            AnalyticsManager.log("Network error reported");
        }
    }

    /**
     * Topic names of both favorite types, in database order. An empty list gives an empty array.
     * It is used as the analytics user property.
     */
    String[] getFavoritesTopics() {
        List<Topic> topics = getFavTopics();
        String[] favTpoics = new String[topics.size()];
        for ( int i = 0 ; i < topics.size() ; i++) {
            favTpoics[i] = topics.get(i).getTopicName();
        }
        return favTpoics;
    }


    /**
     * Rebuilds the spinner entries in the same way as setupToolbarWithTopics, but keeps the
     * existing adapter and spinner instead of inflating new ones.
     */
    public void updateNavSpinner(){

        List<String> dropdownValues = new ArrayList<>();
        dropdownValues.add(getResources().getString(R.string.topicAllNews));
        dropdownValues.add(getResources().getString(R.string.topicReadLater));
        dropdownValues.add(getResources().getString(R.string.notifications));
        dropdownValues.add(getResources().getString(R.string.topicMyNews));
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(ActionBarFragmentActivity.this);
        List<Integer> listTopicTypes = new ArrayList<>();
        listTopicTypes.add(Constants.FAVOURITE);
        listTopicTypes.add(Constants.FAVOURITE_AND_READ_LATER);
        List<Topic> mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
        for (Topic mTopic:mTopicList) {
            dropdownValues.add(mTopic.getTopicName());
        }

        // clear and addAll each change the adapter, so the selection is fixed afterwards.
        navListAdapter.clear();
        navListAdapter.addAll(dropdownValues);
        // Example: if "Sports" was selected and has just been removed from favorites, it is
        // missing from the new list, so position 0 (all news) is selected and becomes
        // mSelectedTopic. Otherwise the topic's new index is selected.
        if(!(dropdownValues.contains(mSelectedTopic))){
            setSelectedNavigationItem(0);
            mSelectedTopic = navListAdapter.getItem(0);
        } else {
            setSelectedNavigationItem(navListAdapter.getPosition(mSelectedTopic));
        }

    }

    /***
     * This method get called whenever navigation spinner item selected.
     */
    protected void onNavListItemClicked(String mSelectedItem) {

    }

    /**
     * Compares the favorites now with the snapshot taken in onDrawerOpened, by topic name only. If
     * no snapshot exists yet, it returns false.
     */
    private boolean favoriteTopicsChanged() {

        boolean topicsChanged = false;// first time
        if(currentFavTopics!=null) {
            List<Topic> topicsWhenClosed = getFavTopics();
            // If size is different
            if (topicsWhenClosed.size() == currentFavTopics.size()) {
                // With equal sizes, each current name must appear in the snapshot. Example:
                // snapshot [A, B] and now [A, C] gives C not found, so true. Duplicates are not
                // counted: snapshot [A, B] and now [A, A] gives false.
                for (Topic topic : topicsWhenClosed) {
                    boolean found = false;
                    for (Topic topicWhenOpened : currentFavTopics) {
                        if (topic.getTopicName().equals(topicWhenOpened.getTopicName())) {
                            found = true;
                        }
                    }

                    if (!found){
                        return true;
                    }
                }
            }
            else{
                return true;
            }
        }
        return topicsChanged;
    }

    /**
     * Same name-based check as favoriteTopicsChanged, applied to both blocked types against the
     * snapshot from onDrawerOpened.
     */
    private boolean blockedTopicsChanged() {

        boolean topicsChanged = false;// first time
        if(currentBlockedTopics!=null) {
            List<Topic> topicsWhenClosed = getBlockedTopics();
            // If size is different
            if (topicsWhenClosed.size() == currentBlockedTopics.size()) {
                for (Topic topic : topicsWhenClosed) {
                    boolean found = false;
                    for (Topic topicWhenOpened : currentBlockedTopics) {
                        if (topic.getTopicName().equals(topicWhenOpened.getTopicName())) {
                            found = true;
                        }
                    }

                    if (!found){
                        return true;
                    }
                }
            }
            else{
                return true;
            }
        }
        return topicsChanged;
    }

    /**
     * The view is switched before opening, so the drawer slides in already showing the
     * popular/search tabs.
     */
    public void openDrawerInPopularTab() {
        setDrawerToSearchTopicsView();
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Hides the search view, its text field and its icon, and shows the favorite list in editable
     * MODE_FAV with the add-topic text.
     */
    public void setDrawerToEditTopicView() {
        mDrawerSearchTopicView.setVisibility(View.GONE);
        mSearchTopicEdtTxt.setVisibility(View.GONE);
        imgTopicSearch.setVisibility(View.GONE);

        mDrawerTopicMainView.setVisibility(View.VISIBLE);
        mTxtAddTopic.setVisibility(View.VISIBLE);
        // editable mode
        mDrawerTopicMainView.setMode(DrawerTopicMainView.MODE_FAV);
    }

    /**
     * Show Topic search
     */
    public void setDrawerToSearchTopicsView() {
        // refresh() runs before the checks below, so isPopularTabHidden and getMode reflect the
        // reloaded view.
        mDrawerSearchTopicView.setVisibility(View.VISIBLE);
        mDrawerTopicMainView.setVisibility(View.GONE);
        mDrawerSearchTopicView.refresh(); // reload or reset current mode.

        // The search field replaces the add-topic text when there is no popular tab or the search
        // tab is active; only the popular tab shows add-topic.
        if ( mDrawerSearchTopicView.isPopularTabHidden() ) {
            mSearchTopicEdtTxt.setVisibility(View.VISIBLE);
            mTxtAddTopic.setVisibility(View.GONE);
        } else if ( mDrawerSearchTopicView.getMode() == DrawerSearchTopicView.MODE_SEARCH ) {
            mSearchTopicEdtTxt.setVisibility(View.VISIBLE);
            mTxtAddTopic.setVisibility(View.GONE);
        } else {
            mTxtAddTopic.setVisibility(View.VISIBLE);
            mSearchTopicEdtTxt.setVisibility(View.GONE);
        }

        // Clearing the text fires the watcher from setupDrawer with an empty string, which clears
        // the previous search results.
        mSearchTopicEdtTxt.setText("");
    }

    private boolean userInteraction;
    /**
     * The open and close callbacks work as a pair. onDrawerOpened snapshots favorite and blocked
     * topics, and onDrawerClosed compares against those snapshots.
     */
    DrawerLayout.SimpleDrawerListener onDrawerStateChangeListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            // Any drag, settle or idle change hides the keyboard, so it does not stay over the
            // content when the drawer moves.
            imm.hideSoftInputFromWindow(mDrawerLayout.getApplicationWindowToken(), 0);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            // Runs first, so the spinner shows the favorites edited in the drawer even when no
            // broadcast follows.
            updateNavSpinner();

            boolean topicListChanged = favoriteTopicsChanged();
            boolean blockTopicChanged = blockedTopicsChanged();

            if(topicListChanged || blockTopicChanged) {
                // Reload the list
                Intent intent = new Intent("event_topics_changed");
                // Receivers can tell a blocked-list change from a favorites-only change, and that
                // the drawer caused it.
                intent.putExtra("topic_block", blockTopicChanged);
                intent.putExtra("event_from_drawer", true); // To know whether event triggered from drawer
                LocalBroadcastManager.getInstance(ActionBarFragmentActivity.this).sendBroadcast(intent);
                // Called only on a change, so the analytics property is not rewritten each time
                // the drawer closes.
                AnalyticsManager.setUserProperty("Favorite topics", getFavoritesTopics());
            }

            // Show my topic tutorial
            if(getFavTopics().size() > 0 && SharedPreference.readBoolean("show_topics_tutorial", true)) {
                // The flag is cleared before the tutorial is shown, so it appears at most once, on
                // the first close with at least one favorite.
                SharedPreference.writeBoolean("show_topics_tutorial", false);
                showMyTopicTutorial();
            }

        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Taken before anything can change, so onDrawerClosed compares against the lists as
            // they were when the drawer opened.
            currentBlockedTopics = getBlockedTopics();
            currentFavTopics = getFavTopics();
            super.onDrawerOpened(drawerView);
            AnalyticsManager.log("Topic menu opened");
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);


        }
    };

    private List<Topic> currentFavTopics;
    private List<Topic> currentBlockedTopics;
    private View tabSearch;
    private View imgTopicSearch;
    /**
     * Changes the header when the drawer's tab changes: the search tab (only while the search view
     * is visible) shows the text field and search icon, and any other tab shows add-topic.
     */
    private DrawerSearchTopicView.OnTabSelectedListener onTabSelectedListener = new DrawerSearchTopicView.OnTabSelectedListener() {
        @Override
        public void onTabSelected(View v) {
            // Example: tapping the popular tab makes searchViewVisibility GONE, so the field and
            // icon hide, add-topic shows, and the keyboard is dismissed.
            int searchViewVisibility = (v == tabSearch && (mDrawerSearchTopicView.getVisibility() == View.VISIBLE)) ? View.VISIBLE : View.GONE;
            int addTopicVisibility = (searchViewVisibility == View.VISIBLE) ? View.GONE : View.VISIBLE;
            mSearchTopicEdtTxt.setVisibility(searchViewVisibility);
            imgTopicSearch.setVisibility(searchViewVisibility);
            mTxtAddTopic.setVisibility(addTopicVisibility);

            if(searchViewVisibility==View.GONE){
                imm.hideSoftInputFromWindow(mSearchTopicEdtTxt.getWindowToken(), 0);
            }
            else if(mSearchTopicEdtTxt.requestFocus() && mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
                // The keyboard is requested only when the field actually took focus and the drawer
                // is open, not while the drawer is closed.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearchTopicEdtTxt , InputMethodManager.SHOW_IMPLICIT);
            }

        }
    };
    private View.OnClickListener onClickTopicSearchDoneButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Returns to the favorite edit view, then broadcasts an explicit intent so
            // WidgetProvider refreshes with the changed topics.
            setDrawerToEditTopicView();

            // Send broadcast to refresh..
            Intent intent = new Intent(getApplicationContext(), WidgetProvider.class);
            intent.setAction("com.elnovik.update_action");
            ActionBarFragmentActivity.this.sendBroadcast(intent);
        }
    };


    /**
     * Toolbar search text, saved in onSaveInstanceState and restored into the SearchView by
     * setupSearchView. Collapsing the search view resets it to "".
     */
    private String mLastSearchedString;
    private SearchView mSearchView;
    private MenuItem searchItem;

    public void onClickMenuActionSettings(MenuItem v) {
        startActivity(new Intent(this, SettingsFragmentActivity.class));
    }

    public void onClickMenuActionListMode(MenuItem v) {

        // Toggles between two modes. Any stored value other than MODE_EXPANDED, including the
        // default 0, becomes MODE_EXPANDED.
        int currentMode = SharedPreference.readInteger("list_mode", 0);
        int newMode = (currentMode == Constants.MODE_EXPANDED ? Constants.MODE_COLLAPSED : Constants.MODE_EXPANDED);
        SharedPreference.writeInteger("list_mode", newMode);
        // Rebuilds the menu, so onCreateOptionsMenu updates the list-mode icon and title for the
        // new mode.
        invalidateOptionsMenu();
        Intent intent = new Intent("event_list_mode");
        LocalBroadcastManager.getInstance(ActionBarFragmentActivity.this).sendBroadcast(intent);
        // Content lists get the local "event_list_mode" broadcast, while native ads are told
        // directly.
        NativeAdsManager.getInstance(ActionBarFragmentActivity.this).onListModeChanged();

        String s = (newMode == Constants.MODE_COLLAPSED ? "collapsed" : "regular");
        AnalyticsManager.log("Collapsed_mode_toggled",
                EventParameter.from("State", s)
        );
        AnalyticsManager.setUserProperty("Summary view mode", s);
    }

    public void onClickMenuActionFeedback(MenuItem v) {
        startActivity(new Intent(this, SendFeedbackActivity.class));
    }
    public void onClickMenuActionShare(MenuItem v) {
        new ShareDialog().show(getSupportFragmentManager(), "sharedialog");
        AnalyticsManager.log("User opened 'share app' from the side menu");
    }
    public void onClickMenuActionRate(MenuItem v) {
        new RateTheAppDialog().show(getSupportFragmentManager(), "ratedialog");
        AnalyticsManager.log("User tapped on rate the app (on the side menu)");
    }
    public void onClickMenuActionAboutUs(MenuItem v) {
        showAboutUsPage();
    }
    public void onClickMenuActionSpecial(MenuItem v) {
        Toast.makeText(getApplicationContext(), "Clicked Special", Toast.LENGTH_LONG).show();
    }
    public void onClickMenuActionMoreApps(MenuItem v) {
        Toast.makeText(getApplicationContext(), "Clicked MoreApps", Toast.LENGTH_LONG).show();
    }

    private void showAboutUsPage()
    {
        // Opens the about page in WebViewActivity, passing the app name as both the title and the
        // source.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("uri", "http://www.publisher.example");
        intent.putExtra("title", getResources().getString(R.string.app_name));
        intent.putExtra("associatedSource",getResources().getString(R.string.app_name));
        startActivity(intent);
    }
    public void onClickAddTopic(View v) {
        // Switches the drawer to the popular/search view without opening or closing it.
        setDrawerToSearchTopicsView();
    }

    /**
     * Loads popular topics into the given view, which is the drawer's search view or the wizard's
     * popular view.
     */
    private void getPopularTopicData(DrawerSearchTopicView topicsView) {

        // While the cache is fresh, the stored result is used without any network check.
        if(!CacheUtil.isCacheExpired("popular_topic_cache_time")){
            // read data from preferences
            String popularTopics = SharedPreference.readString("popular_topics_result", null);
            // A fresh cache time with no stored result means an earlier fetch has not finished.
            // This extra task is not kept in mGetPopularTopicTask.
            if (popularTopics != null) {
                topicsView.setPopularResult(popularTopics);
                topicsView.showPopularTopic();
            } else {
                // the other topics view's fetch (drawer or wizard) is still running: fetch for this one too
                new GetPopularTopicTask(ActionBarFragmentActivity.this, topicsView, false).execute();
            }
        }else {
            if (NetworkUtil.isNetworkAvailable(ActionBarFragmentActivity.this)) {
                // With an expired cache, a running tracked task is cancelled and replaced, even if
                // it was a drawer search started by getSearchData.
                if (mGetPopularTopicTask != null && mGetPopularTopicTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    mGetPopularTopicTask.cancel(true);
                    mGetPopularTopicTask = null;
                }
                mGetPopularTopicTask = new GetPopularTopicTask(ActionBarFragmentActivity.this, topicsView, false);
                mGetPopularTopicTask.execute();
            } else {
                Toast.makeText(ActionBarFragmentActivity.this, R.string.check_internet_connection_, Toast.LENGTH_LONG).show();
                AnalyticsManager.log("Network error reported");
            }
        }
    }

    public void onClickTopicSearch(View v) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( mSpinner != null )
            outState.putInt(STATE_SPINNER_POSITION, mSpinner.getSelectedItemPosition());
        // The drawer mode is saved only when a drawer was set up. It is true when the favorite
        // main view is visible; setupDrawer restores the view that was showing.
        if ( mDrawerLayout != null && mDrawerTopicMainView != null )
            outState.putBoolean(STATE_DRAWER_IN_MAIN_VIEW, mDrawerTopicMainView.getVisibility() == View.VISIBLE ? true : false );
        outState.putInt(STATE_ACTIVE_POSITION, mActivePosition);
        outState.putString(STATE_CONTENT_TEXT, mContentText);

        // Whether the search view was expanded is saved only when the tabs menu created
        // searchItem.
        outState.putString(STATE_SEARCH_TEXT, mLastSearchedString);
        if ( searchItem != null )
            outState.putBoolean(STATE_SEARCH_VIEW_STATUS, searchItem.isActionViewExpanded());
    }

    private static final String STATE_SEARCH_TEXT = "state_search";
    private static final String STATE_SEARCH_VIEW_STATUS = "search_view_status";

    /**
     * Restores the text and expanded state from the kept Bundle, clears the text on collapse, and
     * sends query submits and text changes to this activity.
     */
    private void setupSearchView(MenuItem searchItem) {

        boolean wasOpen = false;
        if ( instaceState != null ) {
            // Defaults apply when the keys are absent: empty text and collapsed.
            mLastSearchedString = instaceState.getString(STATE_SEARCH_TEXT, "");
            wasOpen = instaceState.getBoolean(STATE_SEARCH_VIEW_STATUS, false);
        }

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the stored text, so the next expansion starts empty rather
                // than with the old query.
                mLastSearchedString = "";
                return true;
            }
        });

        // Subclasses returning true get a search field that is always shown. Otherwise the action
        // view collapses into the toolbar icon.
        if (isAlwaysExpanded()) {
            mSearchView.setIconifiedByDefault(false);
        } else {
            searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        // Links the SearchView to this activity's searchable configuration when the search service
        // exists.
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            mSearchView.setSearchableInfo(info);
        }

        // Expanding before setting the query puts the restored text into the visible, expanded
        // field.
        if (wasOpen) {
            searchItem.expandActionView();
        }

        mSearchView.setOnQueryTextListener(this);

        // Posted so the query is set after the expansion above has been applied. It reads
        // mLastSearchedString when the runnable runs, not when it is posted.
        mSearchView.post(new Runnable() {
            @Override
            public void run() {
                mSearchView.setQuery(mLastSearchedString, false);
            }
        });
    }

    protected boolean isAlwaysExpanded() {
        return false;
    }

    @Override public boolean onQueryTextSubmit(String query) {

        // Submitting the same query twice is ignored: no new fetch and no collapse. Only a
        // different query updates mSearchString and calls the subclass hook getSearchDataForTopic.
        if ( mSearchString!= null && !mSearchString.equals(query) ) {
            mSearchString = query;
            getSearchDataForTopic(query);
            if (searchItem != null) {
                searchItem.collapseActionView();
            }
        }

        imm.hideSoftInputFromWindow(mDrawerLayout.getApplicationWindowToken(), 0);
    // Returning false leaves the SearchView's default submit handling in place.
    return false;
    }

    @Override public boolean onQueryTextChange(String newText) {
        // Saved on each change, so rotation can restore partly typed text through
        // onSaveInstanceState.
        mLastSearchedString = newText;
        return false;
    }

    public void getSearchDataForTopic(String searchQuery){
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and consumes the press. Only with the drawer closed or
        // absent does the activity handle it as usual.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            return;
        } else {
            super.onBackPressed();
        }
    }

    public void setDefaultFontSize(){

    }

    // Set font size click listener
    protected void setFontOnClickListeners(View layout){

        ImageView mImgFontPlus = (ImageView) layout.findViewById(R.id.imgFontPlus);
        ImageView mImgFontMinus = (ImageView) layout.findViewById(R.id.imgFontMinus);
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both font buttons play the shared zoom animation before the size changes.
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
     * Adjusts the font step stored for the current list mode, with collapsed and other modes kept
     * separately. Readers of the local "event_font" broadcast get font_increase.
     */
    public void changeFont(boolean plus) {
        Intent i = new Intent("event_font");
        i.putExtra("font_increase", plus);
        int mMode = SharedPreference.readInteger("list_mode", 0);
        String key = "font_size";
        if (mMode == Constants.MODE_COLLAPSED) {
            key = "font_size_collapsed";
        }
        // Steps stay within -2..2. Example: at 2, plus returns without writing or broadcasting. At
        // 1, plus stores 2 and broadcasts. At -2, minus returns.
        int fontIncrement = SharedPreference.readInteger(key, 0);
        //keep the increment within -2..2
        if (plus && fontIncrement > 1) {
            return;
        }
        if (!plus && fontIncrement < -1) {
            return;
        }

        if (plus) {
            ++fontIncrement;
        } else {
            --fontIncrement;
        }
        // The new value is written before the broadcast, so receivers reading the preference see
        // the updated step.
        SharedPreference.writeInteger(key, fontIncrement);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOGI("Lifecycle", "onPause");
        // Paired with onResume, so the flag is false whenever this activity is not in the
        // foreground.
        Constants.IS_APP_IN_FOREGROUND = false;

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read-item changes only refresh the notifications count. navListAdapter is null until
            // a toolbar spinner has been built.
            if(intent.getAction().equals("EVENT_READ_ITEM_CHANGED")) {
                if (navListAdapter != null)
                    navListAdapter.updateNotifcaionsCount();
            }
        }
    };



    /********************
     *  Start: Utils
     ********************/
    private List<Topic> getFavTopics() {

        // Both favorite types count as favorites here, the same set that fills the spinner.
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(ActionBarFragmentActivity.this);
        List<Integer> listTopicTypes = new ArrayList<>();
        listTopicTypes.add(Constants.FAVOURITE);
        listTopicTypes.add(Constants.FAVOURITE_AND_READ_LATER);
        List<Topic> mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
        return mTopicList;
    }

    /**
     * Both blocked types, queried in the same way as getFavTopics.
     */
    private List<Topic> getBlockedTopics() {

        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(ActionBarFragmentActivity.this);
        List<Integer> listTopicTypes = new ArrayList<>();
        // blocked topic types, read later or not
        listTopicTypes.add(Constants.BLOCK);
        listTopicTypes.add(Constants.BLOCK_AND_READ_LATER);
        List<Topic> mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
        return mTopicList;
    }

    /**
     * Points a one-time tutorial overlay at the toolbar spinner, with its button in the
     * bottom-left corner.
     */
    public void showMyTopicTutorial() {

        final RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // 12 dp in pixels: with a density of 2.0, the margin is 24 px on every side.
        int margin = (int) (getResources().getDisplayMetrics().density * 12);
        lps.setMargins(margin, margin, margin, margin);

        //prepare the tutorial
        sv = new ShowcaseView.Builder(this, true)
                .setTarget(new ViewTarget(mSpinner))
                .setContentTitle(R.string.showcase_select_topics_title)
                .setContentText(getString(R.string.showcase_select_topics_content))
                .setStyle(R.style.CustomShowcaseTheme2)
                .build();
        sv.setFitsSystemWindows(false);
        sv.setButtonPosition(lps);

        //show the tutorial
        sv.show();

    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {

        if (menu != null) {
            // Only the support library's MenuBuilder class has the method called below. Other menu
            // classes are left unchanged.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    // Calling setOptionalIconsVisible(true) through reflection makes overflow menu
                    // items show icons. Any failure is logged and the menu is shown without them.
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }



    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the system's memory level on to Glide's caches. onLowMemory below clears Glide's
        // memory cache entirely.
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Set on every touch, key or trackball event sent to this activity; onCreate resets it to
        // false.
        userInteraction = true;
    }

    /**
     * Shows the topics wizard once, if the application has one.
     */

    protected void showTopicWizardIfRequired() {
        // Runs only when the wizard has never been shown and the application provides one.
        if(SharedPreference.readBoolean("didSeeTopicsWizard", false) == false){
           if(ElnoVikApplication.getHasTopicsWizard() == true){
                // The flag is written before the dialog is shown, so the wizard does not come back
                // even if the app closes while it is open.
                SharedPreference.writeBoolean("didSeeTopicsWizard", true);
                TopicsWizardDialog dialog = new TopicsWizardDialog(this);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Rebuilds the spinner with favorites picked in the wizard, then jumps to
                        // the my-topics entry if any plain FAVOURITE topic exists.
                        // FAVOURITE_AND_READ_LATER topics are not counted in this check.
                        setupToolbarWithTopics();
                        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(ActionBarFragmentActivity.this);
                        List<Integer> listTopicTypes = new ArrayList<>();
                        listTopicTypes.add(Constants.FAVOURITE);
                        if(mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes).size() > 0) {
                            // select section topic
                            SharedPreference.writeInteger("selected_navigation_item", Constants.NAV_ITEM_MY_TOPICS);
                            setSelectedNavigationItem(Constants.NAV_ITEM_MY_TOPICS);
                        }
                    }
                });
                dialog.show();
                // The wizard's popular list and search bar use the same loading and text-watcher
                // logic as the drawer, with the wizard's own view and progress bar.
                getPopularTopicData(dialog.getPopularTopicsView());
                dialog.getSearchBar().addTextChangedListener( getTextWatcher(dialog.getPopularTopicsView(), dialog.getSearchProgress()));
           }

        }

    }

    public void onClickRemoveAds(MenuItem item) {
        startActivity(new Intent(this, AdsRemovalActivity.class));
    }


    /********************
     *  End: Utils
     ********************/

}
