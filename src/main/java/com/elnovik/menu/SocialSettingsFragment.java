/*
 * Shows the social settings tab: Facebook and Twitter rows that connect or disconnect on tap and
 * show their state, a sign-in/out control and caption for commenting, a nickname editor, and two
 * switches stored in SharedPreference. The fragment registers with CommentsManager and
 * SocialManager in onCreateView and unregisters in onDestroy, and their callbacks (login, logout,
 * errors, name changes) refresh the views. onActivityResult passes every result to both network
 * objects and also reads the nickname dialog's answer. initSocialViews rebuilds both rows from
 * each network's isLoggedIn state whenever that may have changed.
 */
package com.elnovik.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.fragments.CommentChangeDisplayNameDialog;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

public class SocialSettingsFragment extends Fragment implements SocialManager.SocialListener,
		CommentsManager.CommentsListener {
	private View fragment;
	private SocialManager mSocialManager;
	private LinearLayout facebookSetting;
	private LinearLayout twitterSetting;
	private CommentsManager commentsMgr;

	private TextView mCommentAsText;

	private TextView loginButton;
	private ImageView mEditNickName;

	private SwitchCompat mCommentsSwitch;
	private SwitchCompat mEnableReplyNotificaion;
	
	/**
	 * Request code set as the nickname dialog's target code; onActivityResult matches it to read
	 * the returned name.
	 */
	public static int REQUEST_CODE_CHANGE_DISPLAY = 4;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		commentsMgr = CommentsManager.getInstance(getActivity());
		commentsMgr.addListener(this);
		
		mSocialManager = SocialManager.getInstance(); 
		fragment = inflater.inflate(R.layout.fragment_tab_social, null);
		mSocialManager.setSocialListener(this);
		initViews();
		return fragment;
	}
	
	private void initViews() {
		facebookSetting = (LinearLayout) fragment.findViewById(R.id.facebookSetting);
		twitterSetting = (LinearLayout) fragment.findViewById(R.id.twitterSetting);
		
		loginButton = (TextView) fragment.findViewById(R.id.login_button);
		// The label reflects the comments session when the view is built; the click handler and
		// onLogin keep it in step later.
		if (commentsMgr.isLoggedIn())
			loginButton.setText(R.string.signout);
		else
			loginButton.setText(R.string.signin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Signed out, the dialog runs the login and onLogin later updates the label;
				// signed in, logout happens here and the caption is hidden at once.
				if (!commentsMgr.isLoggedIn()) {
					new CommentLoginDialog().show(getFragmentManager(), "CommentLogin");
				} else {
					commentsMgr.logout();
					mCommentAsText.setVisibility(View.GONE);
					loginButton.setText(R.string.signin);
				}
				
			}
		});
		
		facebookSetting.setOnClickListener(onClickListener); 
		// The tag carries the network object that the shared onClickListener reads back, so both
		// rows use one listener.
		facebookSetting.setTag(mSocialManager.getFacebookSocial());
		
		twitterSetting.setOnClickListener(onClickListener);
		twitterSetting.setTag(mSocialManager.getTwitterSocial());
		// Runs before mCommentAsText is looked up; the row setup does not use that view.
		initSocialViews();
		
		mCommentAsText = (TextView) fragment.findViewById(R.id.comment_as);
		mEditNickName = (ImageView) fragment.findViewById(R.id.edit_nickname);
		mEditNickName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommentChangeDisplayNameDialog dialog = new CommentChangeDisplayNameDialog();
				dialog.setTargetFragment(SocialSettingsFragment.this, REQUEST_CODE_CHANGE_DISPLAY);
				dialog.show(getFragmentManager(), "change_dis");
			}
		});
		extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);

		mCommentsSwitch = (SwitchCompat) fragment.findViewById(R.id.enable_comments);
		mEnableReplyNotificaion = (SwitchCompat) fragment.findViewById(R.id.reply_notifications);
		
		// Listeners are attached before setChecked below, so if a stored value differs from the
		// switch's initial state, the listener fires and writes the same value back.
		mCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreference.writeBoolean("comments_ena", isChecked);
				
			}
		});

		mEnableReplyNotificaion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreference.writeBoolean("comments_reply_not", isChecked);
				
			}
		});
		// Both switches default to on when nothing has been stored.
		mCommentsSwitch.setChecked(SharedPreference.readBoolean("comments_ena", true));
		mEnableReplyNotificaion.setChecked(SharedPreference.readBoolean("comments_reply_not", true));
		// Runs last because it needs mCommentAsText, found above.
		updateCommentAsText();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Toggles the connection of whichever network row was tapped, using the tag set in
			// initViews.
			SocialNetwork socialNetwork = (SocialNetwork) v.getTag();
			if (!socialNetwork.isLoggedIn())
				socialNetwork.login(SocialSettingsFragment.this);
			else
				socialNetwork.logout();
			// Refreshes at once; if the login completes later, onLoggedIn refreshes again.
			initSocialViews();
		}
	};

	private ColorStateList csl;
	/**
	 * Parses the text color selector each time initSocialViews runs; the parser is closed in
	 * finally whether or not parsing throws, and an exception leaves csl as it was.
	 */
	private void createColorStateList() {
		XmlResourceParser xrp = getResources().getXml(R.drawable.settings_textview_selector);
		try {
			csl = ColorStateList.createFromXml(getResources(), xrp);
		} catch (Exception e) {
		} finally {
			xrp.close();
		}
	}

	/**
	 * Fills one network row: the icon gets a selector of the two drawables, and both views take
	 * their selected state from isLoggedIn, which makes the selector show the matching icon.
	 */
	private void setupViews(int resId, SocialNetwork socialNetwork, int resIdUnselected, int resIdSelected, int txtColor) {

		LinearLayout view = (LinearLayout) fragment.findViewById(resId);
		ImageView imgSettingsItemImage = (ImageView)view.findViewById(R.id.imgSettingsItemImage);
		TextView txtSettingsItemText = (TextView)view.findViewById(R.id.txtSettingsItemText);
		
		// Reset to the selector colors first, so a row that was connected loses its network color
		// once it disconnects.
		txtSettingsItemText.setTextColor(csl);
		
		imgSettingsItemImage.setImageDrawable(getDrawableSelector(resIdUnselected, resIdSelected));
		boolean isViewSelected = socialNetwork.isLoggedIn();
		if (isViewSelected) {	
			txtSettingsItemText.setSelected(true);
			imgSettingsItemImage.setSelected(true);
			txtSettingsItemText.setText(getResources().getString(R.string.connected));
			// Connected rows override the selector with the network color resource passed in.
			txtSettingsItemText.setTextColor(getResources().getColor(txtColor));
		} else {
			txtSettingsItemText.setSelected(false);
			imgSettingsItemImage.setSelected(false);
			txtSettingsItemText.setText(getResources().getString(R.string.not_connected));
		}
	}
	
	
	/**
	 * StateListDrawable uses the first state set that matches, so selected or focused shows the
	 * selected image; the empty set matches any state and must stay last as the fallback.
	 */
	private StateListDrawable getDrawableSelector(int resIdUnselected, int resIdSelected) {
    	StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_selected}, 
            getResources().getDrawable(resIdSelected));
		states.addState(new int[] {android.R.attr.state_focused}, 
		            getResources().getDrawable(resIdSelected));
		states.addState(new int[] { }, 
		            getResources().getDrawable(resIdUnselected));
    	return states;
    }
	
	private void initSocialViews() {
		// The color list is rebuilt before both rows so setupViews has it to apply.
		createColorStateList();
		setupViews(R.id.facebookSetting, mSocialManager.getFacebookSocial(), R.drawable.facebook_normal, R.drawable.facebook_selected, R.color.facebook_icon);
		setupViews(R.id.twitterSetting, mSocialManager.getTwitterSocial(), R.drawable.twitter_normal, R.drawable.twitter_selected, R.color.twitter_icon);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both network objects before the nickname case is checked.
		mSocialManager.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
		mSocialManager.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK ){
		      if(requestCode == REQUEST_CODE_CHANGE_DISPLAY) {
		    	  // The dialog returns the new nickname under the "name" extra.
		    	  String displayName = data.getStringExtra("name");
		    	  commentsMgr.changeDisplayName(displayName);
		      }
		 }
	}
	
	@Override
	public void onLoggedIn(SocialNetwork network) {
		// Both rows are rebuilt whichever network logged in.
		initSocialViews();
	}
	
	@Override
	public void onLoggedOut(SocialNetwork network) {
		initSocialViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops callbacks from reaching the views of a destroyed fragment.
		mSocialManager.setSocialListener(null);
		commentsMgr.removeListener(this);
	}
	 
	private Animation extra_zoom_in_animation;

	@Override
	public void onReplied(Comment comment, int position, long itemId) {
	}

	@Override
	public void onPosted(Comment comment, int position, long itemId) {
	}

	@Override
	public void onLogin() {
		Snackbar.make(mCommentAsText, R.string.logged_in, Snackbar.LENGTH_LONG).show();		
		// For anonymous device logins the caption first shows the nickname held by
		// CommentsManager.
		if (CommentsManager.getNetworkName().equals("AndroidDevice")) {
			mCommentAsText.setText(getString(R.string.commenting_as, CommentsManager.getAnoymousNickname()));
		}
		loginButton.setText(R.string.signout);
		// The tag lookup keeps a second terms dialog from opening while one is already shown.
		if (getFragmentManager().findFragmentByTag("tos") == null && !commentsMgr.isTOSAccepted()) {
			new CommentTOSDialog().show(getFragmentManager(), "tos");
		} 
		// With the comments switch off, the caption keeps whatever was set above.
		if (mCommentsSwitch.isChecked())
			updateCommentAsText();
	}

	private void updateCommentAsText() {

		// Visible only while logged in, with the network name choosing the wording; a name other
		// than the three listed keeps the earlier text but still shows it.
		if (commentsMgr.isLoggedIn()) {
			mCommentAsText.setVisibility(View.VISIBLE);
			if (CommentsManager.getNetworkName().equals("AndroidDevice")) {
				mCommentAsText.setText(getString(R.string.signed_in_anonymously, 
						SharedPreference.readString("comments_an", "")));
			} else if (CommentsManager.getNetworkName().equals("Facebook")) {
				mCommentAsText.setText(getString(R.string.signed_in_with, getString(R.string.facebook)));
			} else if (CommentsManager.getNetworkName().equals("Twitter")) {
				mCommentAsText.setText(getString(R.string.signed_in_with, getString(R.string.twitter)));
			}
		} else {
			mCommentAsText.setVisibility(View.GONE);
		}
	
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onError(int errorCode, Object... obj) {
		// 1: terms of service not accepted
		if (errorCode == 1) {
			new CommentTOSDialog().show(getFragmentManager(), "tos");
		// 0: user not logged in
		} else if (errorCode == 0) {
			new CommentLoginDialog().show(getFragmentManager(), "CommentLogin");
		// 2: banned user, obj[0] holds the ban time
		} else if (errorCode == 2) {
			// instanceof already rejects null; a ban without a Long time shows no message.
			if (obj[0] != null && obj[0] instanceof Long) {
				Long val = (Long)obj[0];
				String time = DateTimeUtil.getBanTime(val);
				Snackbar.make(mCommentAsText, getString(R.string.banned, time), Snackbar.LENGTH_LONG).show();
			}
		// 4: too frequent login attempts
		} else if(errorCode == 4) {
			Toast.makeText(getActivity(), R.string.frequent_login_error, Toast.LENGTH_LONG).show();
		} else {
			// Code 3 and any other unlisted value end here.
			Snackbar.make(mCommentAsText, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	public void onDisplayNameChanged(String name) {
		// Only anonymous logins show a nickname, so other networks leave the caption alone.
		if (CommentsManager.getNetworkName().equals("AndroidDevice")) {
			mCommentAsText.setText(getString(R.string.commenting_as, CommentsManager.getAnoymousNickname()));
		}
	}

}
