/*
 * Shows the content fragment for the selected navigation topic in R.id.main_content and saves the
 * chosen position in shared preferences. The fragment is replaced only when the topic differs from
 * the one already shown. In onCreate the activity binds in-app billing, and the billing outcome
 * decides whether native ads and an interstitial loader are enabled. A local broadcast can later
 * swap that loader for the DFP one. Searches run a background task whose result opens
 * SearchFeedActivity, and a toolbar item toggles a font-size popup. On a fresh launch, a non-empty
 * child back stack in the content fragment counts as the locale picker, and the topics wizard
 * follows when back closes it.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.fragments.PerspectivesFragment;
import com.elnovik.fragments.ReadLaterFragment;
import com.elnovik.fragments.SummaryViewFragment;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.nfa.interstitial.DFPInterstitialManager;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.nfa.interstitial.NFAInterstitialManager;
import com.elnovik.tasks.GetSearchedArticleTask;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.IAPHelper;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: the topics spinner and drawer of ActionBarFragmentActivity over the content fragment of the
 * selected topic (the perspectives pager, read later or notifications).
 */
public class MainActivity extends ActionBarFragmentActivity implements IAPHelper.IABEventListener {

    private static final String TAG = "MainActivity";

    /**
     * One font-size popup for the activity's lifetime, created in onCreate and given a freshly
     * inflated content view each time it is shown.
     */
    private PopupWindow popup;
    // topic of the fragment in R.id.main_content
    private String mShownTopic;
    /**
     * True only for a launch without saved state; onStart clears it after one check, so a later
     * onStart never reopens the wizard.
     */
    private boolean mFirstStart;
    /**
     * Bound in onCreate and unbound in onDestroy; its onConnected or onError callback is what
     * enables or disables ads.
     */
    private IAPHelper iapHelper;
    /**
     * Stays null until showAds runs with ads allowed, which is why onResume and onDestroy check it
     * for null.
     */
    private InterstitialLoader interstitialLoader;
    // the NFA interstitial config failed: interstitials come from DFP
    private BroadcastReceiver interstitialLoaderChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The current loader is destroyed before the DFP replacement is made, so its pending
            // work is released.
            interstitialLoader.onDestroy();
            interstitialLoader = new DFPInterstitialManager(MainActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        popup = new PopupWindow(this);
        popup.setAnimationStyle(R.style.popupAnimation);
        setUpMainActivityToolBar();

        // Reading the topic first resolves mSelectedTopic from preferences, so the spinner
        // position chosen below matches it.
        String topic = getSelctedTopic();
        // After a restore the fragment manager has already re-added the content fragment, so
        // marking its topic as shown makes onNavListItemClicked skip a second replace.
        if (savedInstanceState != null) {
            mShownTopic = topic;
        }
        // Selecting the item stores the position and, on a fresh start, puts the topic's fragment
        // into the content area.
        setSelectedNavigationItem(navListAdapter.getPosition(topic));
        mFirstStart = savedInstanceState == null;
        // Registers for push notifications only while no registration id is stored.
        if (CommonUtilities.getRegistrationId(this).isEmpty()) {
            new RegisterNotificationIdTaskV7(getApplicationContext()).execute();
        }

        // ads show unless billing proves them removed (purchased, or on trial)
        LocalBroadcastManager.getInstance(this).registerReceiver(interstitialLoaderChange,
                new IntentFilter(Constants.EVENT_INTERSTITIAL_LOADER_CHANGE));
        // The activity is both the context and the listener; onConnected or onError follows the
        // bind.
        iapHelper = new IAPHelper(this, this);
        iapHelper.bindIAB();
    }

    /**
     * Billing connected: the helper's answer decides whether ads show.
     */
    @Override
    public void onConnected() {
        showAds(iapHelper.showAds());
    }

    /**
     * When billing fails, ads stay on.
     */
    @Override
    public void onError(int errorCode) {
        showAds(true);
    }

    /**
     * Tells the native ad manager whether ads may show and refills its consumers. The interstitial
     * loader is created at most once, when ads are allowed; the IOS_CONFIG_USE_DFP preference
     * written by fetchAppConfig picks DFP, and it defaults to false, which picks NFA.
     */
    private void showAds(boolean show) {
        NativeAdsManager.getInstance(this).setCanShowAds(show);
        NativeAdsManager.getInstance(this).fillConsumerWithAds();
        if (show && interstitialLoader == null) {
            interstitialLoader = SharedPreference.readBoolean("IOS_CONFIG_USE_DFP", false)
                    ? new DFPInterstitialManager(this) : new NFAInterstitialManager(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back on the main screen: the interstitial loaded meanwhile shows now
        if (interstitialLoader != null) {
            interstitialLoader.showAd(false);
        }
    }

    /**
     * Releases the receiver, billing, the interstitial loader and the native ad manager before
     * calling super.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(interstitialLoaderChange);
        iapHelper.unbindIAB();
        if (interstitialLoader != null) {
            interstitialLoader.onDestroy();
        }
        NativeAdsManager.getInstance(this).onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // on first run the locale picker comes first, the topics wizard when it is closed (see onBackPressed)
        if (mFirstStart) {
            // Cleared before the check, so returning from the wizard or another screen does not
            // run it again.
            mFirstStart = false;
            if (!isLocalePickerShown()) {
                showTopicWizardIfRequired();
            }
        }
    }

    /**
     * The topic shown by the content fragments; read by them in onCreate, also while the activity restores them.
     */
    public String getSelctedTopic() {
        // The saved value is the spinner position written by setSelectedNavigationItem, and it
        // indexes the four fixed topics followed by the favorites. A position past the end, for
        // example 6 when there are 5 entries, falls back to the first topic.
        if (mSelectedTopic == null) {
            List<String> topics = new ArrayList<>(Arrays.asList(getString(R.string.topicAllNews),
                    getString(R.string.topicReadLater), getString(R.string.notifications), getString(R.string.topicMyNews)));
            topics.addAll(Arrays.asList(getFavoritesTopics()));
            int position = SharedPreference.readInteger("selected_navigation_item", 0);
            mSelectedTopic = topics.get(position < topics.size() ? position : 0);
        }
        return mSelectedTopic;
    }

    /**
     * Stores the position for getSelctedTopic on the next launch, then shows that item's content.
     */
    @Override
    public void setSelectedNavigationItem(int position) {
        super.setSelectedNavigationItem(position);
        SharedPreference.writeInteger("selected_navigation_item", position);
        onNavListItemClicked(navListAdapter.getItem(position));
    }

    @Override
    protected void onNavListItemClicked(String mSelectedItem) {
        // The selected topic is updated even when it is unchanged; the fragment is replaced only
        // when the topic differs from the shown one.
        mSelectedTopic = mSelectedItem;
        if (mSelectedItem.equals(mShownTopic)) {
            return;
        }
        LogUtils.LOGD(TAG, "Showing topic " + mSelectedItem);
        Fragment fragment;
        // Read later and notifications each get their own fragment; every other topic, favorites
        // included, uses the perspectives pager, which reads its topic through getSelctedTopic.
        if (mSelectedItem.equals(getString(R.string.topicReadLater))) {
            fragment = new ReadLaterFragment();
        } else if (mSelectedItem.equals(getString(R.string.notifications))) {
            fragment = SummaryViewFragment.getInstance(Constants.PERSPECTIVE_DISABLED);
        } else {
            fragment = new PerspectivesFragment();
        }
        // commit() runs the replace later, but mShownTopic is set right away, so a repeated click
        // before it runs is ignored.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
        mShownTopic = mSelectedItem;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        super.onQueryTextSubmit(query);
        // handled here: the SearchView must not also send ACTION_SEARCH to a new MainActivity
        return true;
    }

    /**
     * Searches in the background; both outcomes clear mSearchString, then a result opens
     * SearchFeedActivity and a failure shows a timeout toast.
     */
    @Override
    public void getSearchDataForTopic(String searchQuery) {
        new GetSearchedArticleTask(this, new GetSearchedArticleTask.GetSearchArticles() {
            @Override
            public void onReceiveResult(SearchArticleModel mResultModel) {
                mSearchString = "";
                Intent intent = new Intent(MainActivity.this, SearchFeedActivity.class);
                intent.putExtra(Constants.BUNDLE_SEARCH_RESULT, mResultModel);
                startActivity(intent);
            }

            @Override
            public void onReceiveError() {
                mSearchString = "";
                Toast.makeText(MainActivity.this, R.string.timeout_error, Toast.LENGTH_LONG).show();
            }
        }).execute(searchQuery);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The font-size item toggles the popup and consumes the click.
        if (item.getItemId() == R.id.actionFontSize) {
            if (popup.isShowing())
                popup.dismiss();
            else
                showPopupWindow();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showPopupWindow() {
        View popupView = LayoutInflater.from(this).inflate(R.layout.font_popup_layout, null);
        ImageView imgFontMinus = (ImageView) popupView.findViewById(R.id.imgFontMinus);
        ImageView imgFontPlus = (ImageView) popupView.findViewById(R.id.imgFontPlus);

        // Reads the theme's action bar height so the buttons fit under the toolbar; the TypedArray
        // is recycled at once.
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Button height is the action bar height less getSizeInDp(this, 16); the width is
        // getSizeInDp(this, 35).
        int actionbarHeight = (int) styledAttributes.getDimension(0, 0) - CommonUtilities.getSizeInDp(this, 16);
        styledAttributes.recycle();

        imgFontMinus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35), actionbarHeight));
        imgFontPlus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35), actionbarHeight));

        setFontOnClickListeners(popupView);

        popup.setContentView(popupView);
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focus plus a background drawable let a touch outside the popup or the back key dismiss
        // it.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Anchored to the top right of the toolbar and moved down by getSizeInDp(this, 25).
        popup.showAtLocation(getToolbar(), Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(this, 25));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With the drawer closed and the locale picker on the content fragment's child back stack,
        // back pops that stack and goes on to the wizard; otherwise default back handling applies.
        if (!drawerLayout.isDrawerOpen(Gravity.LEFT) && isLocalePickerShown()) {
            // the activity's back press doesn't pop the content fragment's own back stack (the locale picker)
            getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager().popBackStack();
            showTopicWizardIfRequired();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any entry on the content fragment's child back stack counts as the locale picker; the result
     * is false while no content fragment is attached.
     */
    private boolean isLocalePickerShown() {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content);
        return content != null && content.getChildFragmentManager().getBackStackEntryCount() > 0;
    }
}
