/*
 * Lists sources or videos for one cluster through a SourceListAdapter in a ListView. The cluster
 * id and the video flag come from the static bundle, which is set from intent extras and kept
 * until back navigation. onResume reads it again to title the action bar and refresh read state. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, pushes font-size
 * and read-item changes into the adapter. The font-size menu item toggles a popup with minus and
 * plus icons.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.SourceListAdapter;

import java.util.HashMap;
import java.util.List;

public class CoverageVideoFeedActivity extends ActionBarFragmentActivity {
	private SourceListAdapter mSourceListAdapter;
	private PopupWindow popup;
	private ListView listView;
	private int clusterId;
	private boolean isVideo = false;
	private int mListMode;
	/**
	 * Static, so it is shared by every instance: a launch without extras reuses the previous
	 * cluster until onBackPressed sets it back to null.
	 */
	public static Bundle bundle = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_list_view);
		mListMode = UIUtils.getListMode(this);
		popup = new PopupWindow(this);
		popup.setAnimationStyle(R.style.popupAnimation);
		listView = (ListView) findViewById(R.id.listView);

		// New extras replace the shared bundle; otherwise whatever bundle the last instance left
		// is used.
		if (getIntent().getExtras() != null)
			bundle = getIntent().getExtras();

		if (bundle != null) {
			// Missing keys read as 0 and false.
			clusterId = bundle.getInt("bundle_cluster_id");
			isVideo = bundle.getBoolean("bundle_key_is_video");
		}

		mSourceListAdapter = new SourceListAdapter(this, clusterId, isVideo, listView);


		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray_1)));
		listView.setDividerHeight(1);
		listView.setAdapter(mSourceListAdapter);
		IntentFilter filter = new IntentFilter("event_topics_changed");
		filter.addAction("event_font");
		filter.addAction("EVENT_READ_ITEM_CHANGED");


		// Of the filtered actions, only "event_font" and "EVENT_READ_ITEM_CHANGED" have branches
		// in the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);


	}
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("event_font")) {
				if (mSourceListAdapter != null) {
					mSourceListAdapter.updateFontSize();
				}
			}
			if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED")) {
				// Reloads the read-later ids and the read cluster map from the database and hands
				// both to the adapter, the same work that updateReadItems does on resume.
				List<Long> readLaterIds = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this).getReadLaterItemsIds();

				HashMap<Long, boolean[]> readClustersMap = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this).getReadClusterMap();
				if (mSourceListAdapter != null) {
					mSourceListAdapter.updateReadItems(readLaterIds, readClustersMap);
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreference.initializeSourceHitCount();
		if (bundle != null) {
			clusterId = bundle.getInt("bundle_cluster_id");
			isVideo = bundle.getBoolean("bundle_key_is_video");
			String strActionText = getString(R.string.more_sources);

			// Title: the videos string when isVideo is true, otherwise more_sources, which is also
			// used when no bundle exists.
			if (isVideo) {
				strActionText = getString(R.string.videos);
			}
			setUpActionBarCoverge(strActionText);
		} else {
			setUpActionBarCoverge(getString(R.string.more_sources));
		}

		// Refreshes read markers from the database on every resume.
		updateReadItems();

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Uses the same keys as the intent extras.
		outState.putInt("bundle_cluster_id", clusterId);
		outState.putBoolean("bundle_key_is_video", isVideo);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// onResume runs after this and reloads both fields from the static bundle when it is set,
		// so restored values persist only while the bundle is null.
		clusterId = savedInstanceState.getInt("bundle_cluster_id");
		isVideo = savedInstanceState.getBoolean("bundle_key_is_video");
	}

	@Override
	public void onBackPressed() {
		// Clearing the shared bundle keeps a later launch without extras from reopening this
		// cluster.
		bundle = null;
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// The home button goes through onBackPressed, so it also clears the shared bundle.
		if (itemId == android.R.id.home) {
			onBackPressed();
		}


		if (itemId == R.id.actionFontSize) {
			if (popup.isShowing())
				popup.dismiss();
			else
				showPopupWindow();

		}

		// Returns true for every item, including ones handled by neither branch.
		return true;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	protected void showPopupWindow() {
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout popupRight = (LinearLayout) findViewById(R.id.popupRight);
		// When popupRight is found, inflate attaches the layout to it and returns popupRight
		// itself; otherwise it returns the inflated layout root.
		View popupView = layoutInflater.inflate(R.layout.font_popup_layout, popupRight);
		ImageView imgFontMinus = (ImageView) popupView.findViewById(R.id.imgFontMinus);
		ImageView imgFontPlus = (ImageView) popupView.findViewById(R.id.imgFontPlus);

		TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		// Icon height is the theme's action bar size minus getSizeInDp(this, 16); a missing
		// attribute yields a default of 0 before the subtraction.
		int actionbarHeight = (int) styledAttributes.getDimension(0, 0) - CommonUtilities.getSizeInDp(this, 16);
		// The TypedArray must be recycled once the dimension has been read.
		styledAttributes.recycle();

		imgFontMinus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35), actionbarHeight));
		imgFontPlus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35), actionbarHeight));

		setFontOnClickListeners(popupView);

		popup.setContentView(popupView);
		popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

		popup.setFocusable(true);
		// A non-null background together with setFocusable lets a touch outside the popup dismiss
		// it.
		popup.setBackgroundDrawable(new BitmapDrawable());

		// Anchored to the window's top-right corner, shifted down by getSizeInDp(this, 25).
		popup.showAtLocation(popupView, Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(this, 25));
	}

	private void updateReadItems() {
		// Guards against running before onCreate has created the adapter.
		if (mSourceListAdapter != null) {
			List<Long> readLaterIds = ItemMetaDataDbAdapter.getInstance(this).getReadLaterItemsIds();
			HashMap<Long, boolean[]> readClustersMap = ItemMetaDataDbAdapter.getInstance(this).getReadClusterMap();
			if (mSourceListAdapter != null) {
				mSourceListAdapter.updateReadItems(readLaterIds, readClustersMap);
			}
		}
	}

}
