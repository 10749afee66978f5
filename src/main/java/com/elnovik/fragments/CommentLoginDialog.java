/*
 * Shows a two-step sign-in dialog for commenting. The first step picks a social network from radio
 * buttons, and the second takes an anonymous nickname. The dialog's own buttons are wired in the
 * show listener. From then on the radio group, the nickname watcher and the social login callbacks
 * all call updatePositiveButton, which decides from mState and the current login status whether OK
 * is usable. OK sends a user id, token and secret to CommentsManager.login and keeps the dialog
 * open. onLogin or onError from the comments listener then closes it.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.CommonUtilities;

public class CommentLoginDialog extends DialogFragment implements SocialManager.SocialListener, CommentsManager.CommentsListener {
	public static final String TAG = "CommentLogin";

	/**
	 * The state values compared against mState; because mState starts at 0, a fresh dialog is in
	 * the network-choice state until toggleState runs.
	 */
	public static int STATE_SOCIAL_NETWORK = 0;
	public static int STATE_ANONYMOUS = 1;
	CommentsManager commentsMgr;
	SocialManager mSocialMgr;
	EditText mNicknameEdit;
	RadioGroup mRadioGroup;
	/**
	 * Only toggleState changes this, flipping between the two states and swapping the title,
	 * negative label and visible input together.
	 */
	private int mState;
	
	/**
	 * The requested state is stored under "state" and applied in onShow, where toggleState runs
	 * once if it differs from the default network-choice state.
	 */
	public static DialogFragment newInstance(int initialState) {
		Bundle args = new Bundle();
		args.putInt("state", initialState);
		CommentLoginDialog dialog = new CommentLoginDialog();
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commentsMgr = CommentsManager.getInstance(getActivity());
		mSocialMgr = SocialManager.getInstance();
		// Needed so onLoggedIn and onLoggedOut can refresh the OK button after a network login
		// finishes; onDestroy clears it again.
		mSocialMgr.setSocialListener(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_comment_choose_network, null);

		String title = getString(R.string.choose_network);
		
		builder.setView(v).setTitle(title);
		// Null listeners here only make the buttons appear; their real click handlers are set in
		// onShow so that a click does not close the dialog automatically.
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);
		
		mNicknameEdit = (EditText) v.findViewById(R.id.change_nickname);
		mNicknameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				// update the state of the positive button here
				updatePositiveButton();
			}
		});
		
		mRadioGroup = (RadioGroup) v.findViewById(R.id.radio_networks);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// log in to the chosen network if needed
				if (checkedId == R.id.radio_facebook) {
					// A login is started only when the network is not already logged in; if it
					// already is, the updatePositiveButton call below enables OK straight away.
					if (!mSocialMgr.isFacebookLoggedIn())
						mSocialMgr.getFacebookSocial().login(CommentLoginDialog.this);
				}
				
				if (checkedId == R.id.radio_twitter) {
					if (!mSocialMgr.isTwitterLoggedIn())
						mSocialMgr.getTwitterSocial().login(CommentLoginDialog.this);
				}
				
				// The radio group is visible only in the network-choice state, so checking the
				// anonymous option always moves to the nickname state.
				if (checkedId == R.id.radio_anonymous) {
					toggleState();
				}
				
				updatePositiveButton();
			}
		});
		
		final AlertDialog dialog = builder.create();
		
		// The dialog's buttons can only be fetched once it is shown, so the button setup and the
		// initial state change wait for this callback.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface d) {
				updatePositiveButton();
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// if the state is not STATE_SOCIAL_NETWORK, we need to reset the dialog state
						if (mState == STATE_SOCIAL_NETWORK)
							dismiss();
						else
							toggleState();
					}
				});
				
				// Replacing the click handler stops the automatic dismiss, so the dialog stays
				// open while the login request runs.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String userId = "";
						String accessToken = "";
						String accessTokenSecret = "";
						
						boolean isFacebookSelected = ((RadioButton) mRadioGroup.findViewById(R.id.radio_facebook)).isChecked();
						boolean isTwitterSelected = ((RadioButton) mRadioGroup.findViewById(R.id.radio_twitter)).isChecked();
						
						// Anonymous login sends the nickname as the token and the device ID as the
						// secret. Facebook sends only a token, and Twitter sends a token and a
						// secret. Any other case leaves all three empty.
						if (mState == STATE_ANONYMOUS) {
							userId = "AndroidDevice";
							accessToken = mNicknameEdit.getText().toString();
							accessTokenSecret = CommonUtilities.getAndroidUniqueID(getActivity());
						} else if (mState == STATE_SOCIAL_NETWORK) {
							if (isFacebookSelected) {
								userId = "Facebook";
								accessToken = mSocialMgr.getFacebookSocial().getAccessToken();
							} else if (isTwitterSelected) {
								userId = "Twitter";
								accessToken = mSocialMgr.getTwitterSocial().getAccessToken();
								accessTokenSecret = mSocialMgr.getTwitterSocial().getAccessSecret();
							}
							
						}

						showProgress();
						
						// login...wait for result
						commentsMgr.login(userId, accessToken, accessTokenSecret);
						// The listener is added here and removed in onDestroy; until then each
						// onLogin or onError reaches this dialog.
						commentsMgr.addListener(CommentLoginDialog.this);
					}

				});
				
				// reset the state if it's different from the initial state
				if (getArguments() != null) {
					// Runs on every show, so the state in the arguments is applied again even if
					// the user had toggled it.
					int initialState = getArguments().getInt("state");
					if (initialState != mState)
						toggleState();
				}
			}
		});
		
		return dialog;
	}
	
	private void showProgress() {	}
	
	/**
	 * It calls getDialog and reads the dialog buttons, so it only works after the dialog has been
	 * shown.
	 */
	private void toggleState() {
		if (mState == STATE_SOCIAL_NETWORK) {
			mState = STATE_ANONYMOUS;
			getDialog().setTitle(R.string.choose_nickname);
			setNegativeText(R.string.back);
			mNicknameEdit.setVisibility(View.VISIBLE);
			mRadioGroup.setVisibility(View.GONE);
		} else {
			mState = STATE_SOCIAL_NETWORK;
			getDialog().setTitle(R.string.choose_network);
			setNegativeText(R.string.cancel);
			mNicknameEdit.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.VISIBLE);
		}
		
		// update the positive button state
		updatePositiveButton();
	}
	
	private void setNegativeText(int res) {
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setText(getString(res));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from both managers so later login or comment events no longer reach a
		// destroyed fragment.
		mSocialMgr.setSocialListener(null);
		commentsMgr.removeListener(this);
	}

	@Override
	public void onLoggedIn(SocialNetwork network) {
		// enable the positive button if we are in the state STATE_SOCIAL_NETWORK
		updatePositiveButton();
	}

	@Override
	public void onLoggedOut(SocialNetwork network) {
		// enable the positive button if we are in the state STATE_SOCIAL_NETWORK
		updatePositiveButton();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each network gets every result, so the login flows started from the radio group can
		// complete inside this fragment.
		mSocialMgr.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
		mSocialMgr.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
	}
	
	private void updatePositiveButton() {
		int id = mRadioGroup.getCheckedRadioButtonId();
		// OK is enabled for a nickname of three or more characters, or when the selected network
		// is logged in. For example, Twitter checked but not logged in gives false until
		// onLoggedIn refreshes it.
		boolean enabled = (mState == STATE_ANONYMOUS && isValidNickname()) || (mState == STATE_SOCIAL_NETWORK
				&& ((id == R.id.radio_facebook && mSocialMgr.isFacebookLoggedIn()) || (id == R.id.radio_twitter && mSocialMgr.isTwitterLoggedIn())));
		
		// next consider if we picked a network option
		if (enabled) {
			// -1 means no radio button is checked. In the network-choice state the check above
			// already implies a selection, so this only matters in the nickname state.
			enabled = id != -1;
		}
		
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
	}
	
	public boolean isValidNickname() {
		// At least three characters are needed: "ab" fails and "abc" passes.
		return mNicknameEdit.getText().toString().length() > 2;
	}

	@Override
	public void onLogin() {
		// Close the dialog
		dismiss();
	}

	@Override
	public void onReplied(Comment comment, int position, long itemId) { }

	@Override
	public void onPosted(Comment comment, int position, long itemId) { }

	/**
	 * Any error closes the dialog just as success does, whatever the code or extra objects.
	 */
	@Override
	public void onError(int errorCode, Object... obj) 
	{
		dismiss();
	}

	@Override
	public void onDisplayNameChanged(String name) { }
}
