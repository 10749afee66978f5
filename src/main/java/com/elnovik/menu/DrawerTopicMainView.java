/*
 * Drawer panel listing favourite or blocked topics from TopicDBAdapter in a ListView, switched by
 * two checkable buttons. Both buttons share one click handler that checks the pressed button, sets
 * mSelectedMode from it and builds a new TopicListAdapter over the matching topics; setMode,
 * showTopicData and state restore all go through a performClick on one of them. A DataSetObserver
 * keeps the empty message and image in step with the adapter's count, and only the mode is kept in
 * the saved instance state.
 */
package com.elnovik.menu;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.TopicListAdapter;
import com.elnovik.views.TextIconLinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawerTopicMainView extends LinearLayout{

    public static final int MODE_BLOCKED = 1;
    public static final int MODE_FAV = 2;
    private int mSelectedMode;
    private View mView;
    private ListView mTopicListView;
    private TextIconLinearLayout mBtnFav;
    private TextIconLinearLayout mBtnBlock;
    private Context mContext;
    private TextView mBtnAddTopics;
    private TextView txtEmpty;
    private ImageView imgEmpty;

    /**
     * Both buttons are unchecked first so exactly one ends checked; the mode is then read back
     * from mBtnBlock's checked state.
     */
    private View.OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mBtnFav.setChecked(false);
            mBtnBlock.setChecked(false);
            ((Checkable)v).setChecked(true);
            mSelectedMode = mBtnBlock.isChecked() ? MODE_BLOCKED : MODE_FAV;
            showTopicList();
        }
    };

    /**
     * Registered on each new adapter so later changes to its data update the empty views without
     * rebuilding the list.
     */
    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            setEmpty(mTopicListView.getCount() == 0);
        }
    };

    public DrawerTopicMainView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.drawer_topic_main_layout, this, false);
        mContext = context;
    }

    public DrawerTopicMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.drawer_topic_main_layout, this, false);
        mContext = context;
    }

    public DrawerTopicMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.drawer_topic_main_layout, this, false);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must come before init, which finds the child views through mView.
        addView(mView);
        init();
    }

    private void init() {
        mBtnFav = (TextIconLinearLayout)mView.findViewById(R.id.favTopicBtn);
        mBtnBlock = (TextIconLinearLayout)mView.findViewById(R.id.blockedTopicBtn);
        mTopicListView = (ListView) mView.findViewById(R.id.listViewTopic);
        txtEmpty = (TextView) mView.findViewById(R.id.txtEmpty);
        imgEmpty = (ImageView) mView.findViewById(R.id.imgEmpty);
        mBtnAddTopics = (TextView) mView.findViewById(R.id.btnAddTopic);

        mBtnFav.setOnClickListener(mClickListener);
        mBtnBlock.setOnClickListener(mClickListener);
    }

    public void setMode(int mode) {
        mSelectedMode = mode;
        showTopicData();
    }

    /**
     * Any mode other than MODE_FAV, including the default 0 before setMode is called, clicks the
     * blocked button.
     */
    public void showTopicData(){
        if(mSelectedMode == MODE_FAV) {
            mBtnFav.performClick();
        } else {
            mBtnBlock.performClick();
        }
    }

    /**
     * Each type list holds the base type and its read-later combination, so a topic that is both
     * blocked and saved for later still appears under blocked. A null result from the database is
     * treated as empty, and the empty state is set before the adapter is attached, then kept
     * current by observer.
     */
    private void showTopicList() {
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(mContext);
        List<Topic> mTopicList;
        List<Integer> listTopicTypes = new ArrayList<Integer>();

        if(mSelectedMode == MODE_BLOCKED) {
            // topic types shown in the blocked list
            listTopicTypes.add(Constants.BLOCK);
            listTopicTypes.add(Constants.BLOCK_AND_READ_LATER);
            mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
        } else {
            // topic types shown in the favorites list
            listTopicTypes.add(Constants.FAVOURITE);
            listTopicTypes.add(Constants.FAVOURITE_AND_READ_LATER);
            mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
        }
        if(mTopicList == null)
            mTopicList = Collections.emptyList();
        setEmpty(mTopicList.isEmpty());
        TopicListAdapter mTopicListAdapter = new TopicListAdapter(getContext(), R.layout.topic_list_item, mTopicList);
        mTopicListAdapter.registerDataSetObserver(observer);
        mTopicListView.setAdapter(mTopicListAdapter);
    }

    /**
     * In landscape an empty list shows only the text, not the image.
     */
    private void setEmpty(boolean isEmpty) {
        int emptyScreenVisibility = isEmpty ? View.VISIBLE : View.GONE;
        txtEmpty.setVisibility(emptyScreenVisibility);
        int imgVisiblity = emptyScreenVisibility == View.VISIBLE && UIUtils.isLandscape(getContext())
                ? View.GONE : emptyScreenVisibility;
        imgEmpty.setVisibility(imgVisiblity);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("mSelectedMode", mSelectedMode);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mSelectedMode = bundle.getInt("mSelectedMode");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
        showTopicData();
    }
}
