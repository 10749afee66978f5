/*
 * Hosts the settings screen as three tabs (social, notification, general), each a text button that
 * swaps a fresh fragment into one container through FragmentHandler. A tab click pops the shown
 * fragment, adds the new one, highlights only its own button and records the tab index.
 * onSaveInstanceState stores that index, and onCreate replays it as a click after recreation.
 * Touch events reach ButtonSwipingHelper before the rest of the activity, and activity results are
 * passed on to the Twitter social object.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.ButtonSwipingHelper;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.font.TextViewPlus;
import com.elnovik.social.SocialManager;
import com.elnovik.utilities.FragmentHandler;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragmentActivity extends ActionBarFragmentActivity implements View.OnClickListener {
	private TextViewPlus buttonPlusSocialTab;
	private TextViewPlus buttonPlusNotificationTab;
	private TextViewPlus buttonPlusGeneral;

	private FragmentHandler mFragmentHandler;
	private ButtonSwipingHelper helper;
	/**
	 * Tab index kept across recreation: 0 social, 1 notification, 2 general. It stays 0 until a
	 * tab is clicked, so a screen saved before any click comes back on the social tab.
	 */
	private int mSelectedTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_tab_fragment);
		setUpActionBarSeettings();
		
		// Views and mFragmentHandler must exist before the branches below, which add fragments and
		// simulate clicks.
		initViews();
		if (savedInstanceState == null) {
			mFragmentHandler.addFragment(new GeneralSettingsFragment());
			mFragmentHandler.addFragment(new NotificationSettingsFragment());
			mFragmentHandler.addFragment(new SocialSettingsFragment());
			// Hebrew builds open on the general tab; the click pops and replaces the fragment and
			// moves the highlight.
			if (ElnoVikApplication.isHebrewApp()) {
				buttonPlusGeneral.performClick();
			}

		} else {
			mSelectedTab = savedInstanceState.getInt("bundle_settings_tab");
			// Any stored value other than 0 or 1 falls through to the general tab.
			if (mSelectedTab == 0)
				buttonPlusSocialTab.performClick();
			else if (mSelectedTab == 1)
				buttonPlusNotificationTab.performClick();
			else
				buttonPlusGeneral.performClick();
		}
	}

	private void initViews() {
		buttonPlusSocialTab = (TextViewPlus) findViewById(R.id.buttonPlusSocialTab);
		buttonPlusNotificationTab = (TextViewPlus) findViewById(R.id.buttonPlusNotificationTab);
		buttonPlusGeneral = (TextViewPlus) findViewById(R.id.buttonPlusGeneral);

		mFragmentHandler = new FragmentHandler(this, R.id.linearLayoutContainer);

		buttonPlusSocialTab.setOnClickListener(this);
		buttonPlusNotificationTab.setOnClickListener(this);
		buttonPlusGeneral.setOnClickListener(this);

		// Social is highlighted until a click calls setButtonSelection.
		buttonPlusSocialTab.setSelected(true);
		List<TextViewPlus> list =  new ArrayList<>();
		list.add(buttonPlusSocialTab);
		list.add(buttonPlusNotificationTab);
		list.add(buttonPlusGeneral);

		// The helper receives the buttons in social, notification, general order.
		helper = new ButtonSwipingHelper(list);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.buttonPlusGeneral) {
			mSelectedTab = 2;
			mFragmentHandler.popFragment();
			mFragmentHandler.addFragment(new GeneralSettingsFragment());
			setButtonSelection(false, false, true);
		} else if (id == R.id.buttonPlusNotificationTab) {
			mSelectedTab = 1;
			mFragmentHandler.popFragment();
			mFragmentHandler.addFragment(new NotificationSettingsFragment());
			setButtonSelection(false, true, false);
		} else if (id == R.id.buttonPlusSocialTab) {
			mSelectedTab = 0;
			mFragmentHandler.popFragment();
			mFragmentHandler.addFragment(new SocialSettingsFragment());
			setButtonSelection(true, false, false);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the helper consumes the event, the activity's views never receive it.
		if (helper.dispatchTouchEvent(ev))
			return true;
		return super.dispatchTouchEvent(ev);
	}

	private void setButtonSelection(boolean socialTab, boolean notificationTab, boolean generalTab) {
		buttonPlusSocialTab.setSelected(socialTab);
		buttonPlusNotificationTab.setSelected(notificationTab);
		buttonPlusGeneral.setSelected(generalTab);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so all menu selections count as handled here, not only
		// Home.
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("bundle_settings_tab", mSelectedTab);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Results are passed to the Twitter object after the default handling, whatever the
	    // request code.
	    SocialManager.getInstance().getTwitterSocial().onActivityResult(requestCode, resultCode, data);
	}

}
