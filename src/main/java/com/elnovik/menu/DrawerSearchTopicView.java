/*
 * Drawer panel with two tabs, popular topics and topic search results, each filled from a JSON
 * string array held in memory. Both tab buttons share one click handler, which rebuilds that tab's
 * rows, gives each row the topic's saved type from TopicDBAdapter (or -1 when the topic isn't
 * saved) and switches the tab containers, indicators and empty-state views. setSearchResult only
 * stores its string, and setPopularResult stores and persists a non-empty one; rows are built when
 * that click handler runs, through a tab press, setMode or hidePopularTab, or when refresh runs.
 * The selected mode and both strings go into the saved instance state, and restoring replays
 * setMode to rebuild the rows.
 */
package com.elnovik.menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.model.Topic;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.TextIconLinearLayout;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class DrawerSearchTopicView extends LinearLayout {

    private LinearLayout linearLayoutSearchTopic;
    private LinearLayout linearLayoutPopularTopic;
    private TextViewPlus txtTopicSearchMsg;
    private View imgEmptySearch;
    private Context context;
    private View mView;
    /**
     * Tab container visibility, which showSearchData reads to decide whether its empty views
     * should show.
     */
    private View mTabSearch;
    private View mTabPopular;
    /**
     * Set when the view is shown inside the wizard dialog; passed on to each topic row.
     */
    private boolean isFromWizardDialog;
    public static final int MODE_SEARCH = 1;
    public static final int MODE_POPULAR = 2;
    private int mSelectedMode;
    private View popularIndicator;
    private View searchIndicator;
    private TextIconLinearLayout searchTab;
    private TextIconLinearLayout popularTab;
    /**
     * JSON arrays of topic names for each tab; a null or empty popular string means the popular
     * tab counts as hidden.
     */
    private String mLastPopularResult;
    private String mLastSearchResult;
    /**
     * When empty, showSearchData shows the empty state even if mLastSearchResult holds names; this
     * value isn't kept in the saved instance state.
     */
    public String lastSearchedText = "";
    /**
     * Shared by both tab buttons and also reached through performClick from setMode and
     * hidePopularTab; the mode comes from which view was clicked, compared by identity.
     */
    private View.OnClickListener mTabClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            searchTab.setSelected(false);
            popularTab.setSelected(false);
            v.setSelected(true);
            mSelectedMode = v == popularTab ? MODE_POPULAR : MODE_SEARCH;
            popularIndicator.setVisibility(View.GONE);
            searchIndicator.setVisibility(View.GONE);
            // Rows are rebuilt first so the empty check below counts the new children; the
            // empty-view visibility that showSearchData set is overwritten here.
            if(searchTab.isSelected()) {
                showSearchData();
                reloadData(linearLayoutSearchTopic);

                searchIndicator.setVisibility(View.VISIBLE);
                mTabPopular.setVisibility(View.GONE);
                mTabSearch.setVisibility(View.VISIBLE);

                int emptyVisibility = linearLayoutSearchTopic.getChildCount() == 0 ? View.VISIBLE : View.GONE;
                int imgVisiblity = emptyVisibility;
                // In landscape an empty result shows only the message, not the image.
                if(emptyVisibility == View.VISIBLE && UIUtils.isLandscape(getContext()))
                    imgVisiblity = View.GONE;
                imgEmptySearch.setVisibility(imgVisiblity);
                txtTopicSearchMsg.setVisibility(emptyVisibility);
                requestLayout();
            } else {
                showPopularTopic();
                reloadData(linearLayoutPopularTopic);

                popularIndicator.setVisibility(View.VISIBLE);
                mTabPopular.setVisibility(View.VISIBLE);
                mTabSearch.setVisibility(View.GONE);
                imgEmptySearch.setVisibility(View.GONE);
                txtTopicSearchMsg.setVisibility(View.GONE);
            }
            if(listener != null)
                listener.onTabSelected(v);
        }
    };

    public DrawerSearchTopicView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching; it is added and its fields bound only in onFinishInflate,
        // which runs when this view is inflated from XML.
        mView = inflater.inflate(R.layout.drawer_search_topic_layout, this, false);
    }

    public DrawerSearchTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.drawer_search_topic_layout, this, false);
    }

    public DrawerSearchTopicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.drawer_search_topic_layout, this, false);
    }

    public void setFromWizardDialog(boolean isFromWizardDialog) {
        this.isFromWizardDialog = isFromWizardDialog;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must come before init, which finds every child view through mView.
        addView(mView);
        init();
    }

    private void init(){
        linearLayoutSearchTopic = (LinearLayout)mView.findViewById(R.id.linearLayoutSearchTopic);
        linearLayoutPopularTopic = (LinearLayout)mView.findViewById(R.id.linearLayoutPopularTopic);
        txtTopicSearchMsg = (TextViewPlus)mView.findViewById(R.id.txtTopicSearchMsg);
        imgEmptySearch = mView.findViewById(R.id.imgEmptySearch);
        searchTab = (TextIconLinearLayout)mView.findViewById(R.id.search_tab_btn);
        popularTab = (TextIconLinearLayout)mView.findViewById(R.id.popular_tab_btn);
        mTabPopular = mView.findViewById(R.id.tab_popular);
        mTabSearch = mView.findViewById(R.id.tab_search);
        popularIndicator = mView.findViewById(R.id.popular_indicator);
        searchIndicator = mView.findViewById(R.id.search_indicator);
        // Popular starts selected; mLastPopularResult is still null here, so showPopularTopic
        // would return without building rows until setPopularResult supplies JSON.
        searchTab.setSelected(false);
        popularTab.setSelected(true);
        setMode(MODE_POPULAR);
        searchTab.setOnClickListener(mTabClick);
        popularTab.setOnClickListener(mTabClick);
    }

    /**
     * Reads every saved topic into a name-to-type map used to mark rows; if two topics share a
     * name, the one later in getAllTopics order wins. Each rebuild or reload runs this full query
     * again.
     */
    private HashMap<String, Integer> getSavedTopics() {
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(context);
        List<Topic> mTopicList = mTopicDBAdapter.getAllTopics();
        HashMap<String, Integer> topicsMap = new HashMap<String, Integer>();
        for(int i = 0, len = mTopicList.size(); i < len; i++) {
            Topic topic = mTopicList.get(i);
            topicsMap.put(topic.getTopicName(), topic.getTopicType());
        }
        return topicsMap;
    }

    /**
     * Rebuilds the popular rows from mLastPopularResult, returning early when it is empty and
     * switching to the search tab via hidePopularTab when it isn't a valid JSON string array. Each
     * row gets the name as tag, its array index as id and the saved type or -1; for example
     * ["a","b"] with only "b" saved as type 2 gives row a (id 0, type -1) and row b (id 1, type
     * 2).
     */
    public void showPopularTopic(){
        if(isPopularTabHidden())
            return;

        // Shows again the tab strip that hidePopularTab may have hidden.
        findViewById(R.id.top_sections).setVisibility(View.VISIBLE);
        findViewById(R.id.indicators).setVisibility(View.VISIBLE);
        String[] mTopicList;
        try {
            Type collectionType = new TypeToken<String[]>(){}.getType();
            mTopicList = new Gson().fromJson(mLastPopularResult, collectionType);
        } catch(JsonSyntaxException e) {
            hidePopularTab();
            return;
        }
        HashMap<String, Integer> topicsMap = getSavedTopics();

        // Cleared only after parsing succeeds, so a parse failure leaves the previous rows in
        // place.
        linearLayoutPopularTopic.removeAllViews();
        TopicRowView topicRowView;
        if(mTopicList != null) {
            for(int i = 0; i < mTopicList.length; i++) {
                int type = -1;
                if(topicsMap.containsKey(mTopicList[i])) {
                    type = topicsMap.get(mTopicList[i]);
                }
                topicRowView = new TopicRowView(context, mTopicList[i], type);
                topicRowView.setTag(mTopicList[i]);
                topicRowView.setId(i);
                topicRowView.setFromWichList("Popular topic");
                topicRowView.setFromWizard(isFromWizardDialog);
                linearLayoutPopularTopic.addView(topicRowView);
            }
        }

    }

    /**
     * Rebuilds the search rows. A null result or empty lastSearchedText clears them and shows the
     * empty message and image only if the search container is visible; otherwise rows are built
     * like the popular ones. Unlike the popular tab, invalid JSON here just leaves the list empty
     * with the empty views hidden.
     */
    public void showSearchData(){
        int searchTabVisibility = mTabSearch.getVisibility();
        if(mLastSearchResult == null) {
            txtTopicSearchMsg.setVisibility(searchTabVisibility);
            imgEmptySearch.setVisibility(searchTabVisibility);
            linearLayoutSearchTopic.removeAllViews();
        } else if (lastSearchedText.equals("")) {
            txtTopicSearchMsg.setVisibility(searchTabVisibility);
            imgEmptySearch.setVisibility(searchTabVisibility);
            linearLayoutSearchTopic.removeAllViews();
        } else {
            HashMap<String, Integer> topicsMap = getSavedTopics();

            txtTopicSearchMsg.setVisibility(View.GONE);
            imgEmptySearch.setVisibility(View.GONE);
            linearLayoutSearchTopic.removeAllViews();
            TopicRowView topicRowView;
            Type collectionType = new TypeToken<String[]>(){}.getType();
            String[] mTopicList;
            try {
                mTopicList = new Gson().fromJson(mLastSearchResult, collectionType);
            } catch(JsonSyntaxException e) {
                mTopicList = null;
            }
            if(mTopicList != null){
                for(int i = 0; i < mTopicList.length; i++){
                    int type = -1;
                    if(topicsMap.containsKey(mTopicList[i])) {
                        type = topicsMap.get(mTopicList[i]);
                    }
                    topicRowView = new TopicRowView(context, mTopicList[i], type);
                    topicRowView.setTag(mTopicList[i]);
                    topicRowView.setId(i);
                    topicRowView.setFromWichList("Topic search results");
                    topicRowView.setFromWizard(isFromWizardDialog);
                    linearLayoutSearchTopic.addView(topicRowView);
                }
            }
        }
    }

    /**
     * Updates the type on existing rows without rebuilding them, so marks follow database changes
     * made elsewhere. Every child must be a TopicRowView for the cast to hold.
     */
    private void reloadData(LinearLayout layout) {
        int childCount = layout.getChildCount();
        if(childCount > 0) {
            HashMap<String, Integer> topicsMap = getSavedTopics();
            for(int i = 0; i < childCount; i++) {
                TopicRowView row = (TopicRowView) layout.getChildAt(i);
                String topic = row.getTopic();
                int type = -1;
                if(topicsMap.containsKey(topic)) {
                    type = topicsMap.get(topic);
                }
                row.setType(type);
            }
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(View tab);
    }

    public OnTabSelectedListener getOnTabSelectedListener() {
        return listener;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private OnTabSelectedListener listener;

    /**
     * Hides the tab strip and indicators, then goes through the shared click handler, which sets
     * MODE_SEARCH and rebuilds the search rows.
     */
    public void hidePopularTab() {
        findViewById(R.id.top_sections).setVisibility(View.GONE);
        findViewById(R.id.indicators).setVisibility(View.GONE);
        searchTab.setSelected(true);
        searchTab.performClick();
    }

    public boolean isPopularTabHidden() {
        return TextUtils.isEmpty(mLastPopularResult);
    }

    /**
     * Rebuilds only the current tab's rows from the stored strings and reapplies saved types; tab
     * selection stays as is unless showPopularTopic falls back to search on bad JSON.
     */
    public void refresh() {
        if(mSelectedMode == MODE_POPULAR) {
            showPopularTopic();
            mSelectedMode = MODE_POPULAR;
            reloadData(linearLayoutPopularTopic);
        } else {
            showSearchData();
            mSelectedMode = MODE_SEARCH;
            reloadData(linearLayoutSearchTopic);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("mSelectedMode", mSelectedMode);
        bundle.putString("mLastPopularResult", mLastPopularResult);
        bundle.putString("mLastSearchResult", mLastSearchResult);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mSelectedMode = bundle.getInt("mSelectedMode");
            mLastPopularResult = bundle.getString("mLastPopularResult");
            mLastSearchResult = bundle.getString("mLastSearchResult");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
        // Replays the tab click for the restored mode, which rebuilds its rows from the restored
        // strings.
        setMode(mSelectedMode);
    }

    /**
     * Sets the containers directly, then clicks the matching tab button so the shared handler does
     * the rest; any value other than MODE_POPULAR selects search.
     */
    public void setMode(int mode) {
        mSelectedMode = mode;
        if(mSelectedMode == MODE_POPULAR) {
            mTabPopular.setVisibility(View.VISIBLE);
            mTabSearch.setVisibility(View.GONE);
            popularTab.performClick();
        } else {
            mTabPopular.setVisibility(View.GONE);
            mTabSearch.setVisibility(View.VISIBLE);
            searchTab.performClick();
        }
    }

    /**
     * A non-empty result is also written to shared preferences under popular_topics_result but
     * isn't shown until the next tab click, setMode or refresh; a null or empty one hides the
     * popular tab and switches to search.
     */
    public void setPopularResult(String popularTopics) {
        mLastPopularResult = popularTopics;
        if(!TextUtils.isEmpty(mLastPopularResult)) {
            SharedPreference.writeString("popular_topics_result", mLastPopularResult);
        }
        if(TextUtils.isEmpty(mLastPopularResult))
            hidePopularTab();
    }

    public int getMode() {
        return mSelectedMode;
    }

    /**
     * Only stores the string; rows change on the next refresh or search tab click.
     */
    public void setSearchResult(String searchTopics) {
        mLastSearchResult = searchTopics;
    }

}
