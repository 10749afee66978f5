/*
 * Displays one topic name with three mutually exclusive buttons that mark it blocked, starred or
 * default. A tap sets the type and highlights its button. Only when the type changed does it
 * replace the topic's database row (delete by name, then add with the new type and current locale)
 * and log an analytics event for block or star. XML-inflated rows attach their child layout in
 * onFinishInflate, while the code constructor attaches it at once; both then run initView. setType
 * only changes the display and writes nothing to the database.
 */
package com.elnovik.menu;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.font.TextViewPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TopicRowView extends LinearLayout {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TopicRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching; addView waits for onFinishInflate, after the XML children
		// are done.
		mView = mInflater.inflate(R.layout.topic_row_view, this, false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TopicRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = mInflater.inflate(R.layout.topic_row_view, this, false);
	}

	private View mView;
	private ImageButton imgBlockTopic;
	private ImageButton imgFavouriteTopic;
	private TextViewPlus mBtnDefault;
	private TextViewPlus txtTopicName;
	private String mTopicName;
	private TopicDBAdapter topicAdapter;
	private Topic tempTopic;
	// topic types: 1 = blocked, 0 = starred, -1 = default
	private int type = Constants.BLOCK;
	/**
	 * Mirrors type: every path that assigns type also assigns this, and getCurrentType reports it.
	 */
	private int currentType;
	private Context mContext;
	/**
	 * Sent as the From parameter of analytics events; null unless setFromWichList is called.
	 */
	private String mFromWichList;
	private boolean mFromWizard;

	public TopicRowView(Context context, String topicTitle, int type) {

		super(context);
		mContext = context;
		this.type = type;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = mInflater.inflate(R.layout.topic_row_view, this, false);
		this.mTopicName = topicTitle;

		addView(mView);
		// initView needs the inflated layout attached, since findViewById searches this view's
		// children.
		initView();
	}
	
	public void setFromWichList(String from) {
		mFromWichList = from;
	}
	
	public void setFromWizard(boolean fromWizard) {
		mFromWizard = fromWizard;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mView);
		initView();
	}

	private void initView() {
		imgBlockTopic = (ImageButton) findViewById(R.id.imgBlockTopic);
		imgFavouriteTopic = (ImageButton) findViewById(R.id.imgFavoriteTopic);
		mBtnDefault = (TextViewPlus) findViewById(R.id.btnDefaultTopic);
		txtTopicName = (TextViewPlus) findViewById(R.id.txtTopicName);

		imgBlockTopic.setOnClickListener(clickListener);
		imgFavouriteTopic.setOnClickListener(clickListener);
		mBtnDefault.setOnClickListener(clickListener);

		topicAdapter = TopicDBAdapter.getInstance(mContext);
		
		// One Topic object is reused for every database write from this row.
		tempTopic = new Topic();
		tempTopic.setTopicName(mTopicName);

		txtTopicName.setText(mTopicName);

		currentType = type;
		setImageSelecion(type);

	}

	public String getTopic() {
		return mTopicName;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String eventName = null;
			// Example: a row shown as blocked (1) tapped on the star gets type 0, so the types
			// differ, the row is rewritten with type 0 and "Topic starred" is logged; tapping the
			// star again changes nothing in the database.
			int previousType = type;

			if (v == imgBlockTopic) {
				type = Constants.BLOCK;
				eventName = "Topic blocked";
			} else if (v == imgFavouriteTopic) {
				type = Constants.FAVOURITE;
				eventName = "Topic starred";
			} else if (v == mBtnDefault) {
				// The default button sets no event name, so resetting a topic writes the database
				// but logs nothing.
				type = -1;
			}
			currentType = type;

			setImageSelecion(type);

			// store the changed topic type in the topic DB
			if (previousType != type) {
				// The stored row is removed by name before the new type is added.
				topicAdapter.deleteByTopicName(mTopicName);
				tempTopic.setTopicType(type);
				tempTopic.setLocale(LocaleManager.getInstance().getCurrentLocale().getLang());

				topicAdapter.addTopic(tempTopic);
				
				if (eventName != null) {
					AnalyticsManager.log(eventName, 
							EventParameter.from("Topic name", tempTopic.getTopicName()),
							EventParameter.from("From", mFromWichList),
							EventParameter.from("From Wizard", Boolean.toString(mFromWizard)));
				}

			}

		}
	};

	public void setType(int currentTopicType) {
		type = currentTopicType;
		currentType = type;
		setImageSelecion(type);
	}

	/**
	 * Selects the button that matches value, and any value other than the three types leaves all
	 * three unselected. The default button's text color follows its selected state.
	 */
	protected void setImageSelecion(int value) {
		imgBlockTopic.setSelected(value == Constants.BLOCK);
		imgFavouriteTopic.setSelected(value == Constants.FAVOURITE);
		mBtnDefault.setSelected(value == -1);

		if (mBtnDefault.isSelected()) {
			mBtnDefault.setTextColor(mContext.getResources().getColor(R.color.secondary));
		} else {
			mBtnDefault.setTextColor(mContext.getResources().getColor(R.color.gray_1));
		}
	}

	public int getCurrentType() {
		return currentType;
	}

}
