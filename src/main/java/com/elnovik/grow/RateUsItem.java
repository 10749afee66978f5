/*
 * Shows a two-button prompt card. It first asks whether the user enjoys the app, then asks for
 * either a store rating or feedback, depending on the answer. getView inflates the card, and
 * initViews binds the texts and click handlers from the shared step in mCurrentState. A click in
 * the first step only moves the step and rebinds the same view. A later click records engagement,
 * may open a screen, and collapses the card. canBeShown decides eligibility from the session
 * count, engagement and the last impression time.
 */
package com.elnovik.grow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.R;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.ViewUtils;

public class RateUsItem extends GrowItem {

	private static int STATE_INITIAL = 0;
	private static int STATE_RATE_APP = 1;
	private static int STATE_FEEDBACK = 2;
	/**
	 * Static, so the step is shared by every RateUsItem in the process. It starts at STATE_INITIAL
	 * through the int default of zero.
	 */
	private static int mCurrentState;

	public RateUsItem() {
		super();
	}

	@Override
	public View getView(final ViewGroup parent, View convertView, final Context context) {
		int listMode = UIUtils.getListMode(context);
		// Expanded list mode gets the full two-action layout; any other mode gets the collapsed
		// variant.
		final View root = View.inflate(context, listMode == Constants.MODE_EXPANDED ? R.layout.grow_item_2_actions : R.layout.grow_item_2_actions_collapsed, null);
		recordImpression();
		initViews(context, root);
		return root;
	}

	/**
	 * Texts come from mCurrentState through the three getters. That is why a step change calls
	 * this again on the same root, swapping the texts and replacing both listeners.
	 */
	@NonNull
	private void initViews(Context context, View root) {
		final TextView title = (TextView) root.findViewById(R.id.title);
		final TextView rightButton = (TextView) root.findViewById(R.id.right);
		final TextView leftButton = (TextView) root.findViewById(R.id.left);
		title.setText(getTitle(context));

		rightButton.setText(getRightAction(context));
		leftButton.setText(getLeftAction(context));

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Rate us
				if (mCurrentState == STATE_INITIAL) {
					// The first answer only changes the question; nothing is recorded until the
					// second click.
					mCurrentState = STATE_RATE_APP;
					initViews(context, root);
				} else {
					// In the rating step the store page for this package is opened. The card
					// collapses whether or not an app can handle the link.
					if (mCurrentState == STATE_RATE_APP) {
						recordEngagement();
						try {
							context.startActivity(new Intent(android.
									content.Intent.ACTION_VIEW, Uri.parse(getURL(context))));
							collapse(root, 500);
						} catch (ActivityNotFoundException ex) {
							// play store not installed
							Toast.makeText(context, "Play store not installed on this phone.", Toast.LENGTH_SHORT)
									.show();
							collapse(root, 500);

						}
					}
					// Feedback
					if (mCurrentState == STATE_FEEDBACK) {
						recordEngagement();
						context.startActivity(new Intent(context, SendFeedbackActivity.class));
						collapse(root, 500);
					}
				}
			}
		});
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Feedback
				if (mCurrentState == STATE_INITIAL) {
					// Choosing the left button first leads to the feedback question instead.
					mCurrentState = STATE_FEEDBACK;
					initViews(context, root);
				} else {
					// In either later step the left button declines: engagement is still recorded
					// and the card collapses without opening anything.
					recordEngagement();
					collapse(root, 500);
				}
			}
		});
	}

	private String getRightAction(Context context) {
		return (mCurrentState == STATE_RATE_APP || mCurrentState == STATE_FEEDBACK) ? context.getString(R.string.sure) : context.getString(R.string.very_much);
	}

	private String getLeftAction(Context context) {
		return (mCurrentState == STATE_RATE_APP || mCurrentState == STATE_FEEDBACK) ? context.getString(R.string.no_tnx) : context.getString(R.string.could_be_better);
	}

	private String getTitle(Context context) {
		return mCurrentState == STATE_RATE_APP ? context.getString(R.string.mind_rate_us) : mCurrentState == STATE_FEEDBACK ? context.getString(R.string.care_feedback) :
				context.getString(R.string.enjoying, context.getString(R.string.app_name));
	}

	private void collapse(final View v, int startOffset) {
		if (v == null) {
			return;
		}
		// The hardware layer lasts only for the collapse animation and is set back to software
		// when it ends.
		ViewCompat.setLayerType(v, View.LAYER_TYPE_HARDWARE, null);
		ViewUtils.collapse(v, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Once collapsed, a local event_remove_gi broadcast carrying the RATE_US type is
				// sent and another impression is recorded.
				Intent intent = new Intent("event_remove_gi");
				intent.putExtra("grow_item_type", GrowItem.RATE_US);
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
				recordImpression();
				ViewCompat.setLayerType(v, View.LAYER_TYPE_SOFTWARE, null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

		}, startOffset);
	}

	@Override
	public String getKey() {
		return "rate_us";
	}

	@Override
	public boolean canBeShown() {
		int sessionsCount = GrowManager.getSessionCount();
		boolean wasEngaged = SharedPreference.readBoolean(engKey(), false);
		long lastImpression = SharedPreference.readLong(impKey(), 0L);
		long now = System.currentTimeMillis();
		// whole days / minutes since the last impression
		double daysFromLastImp = (now - lastImpression) / DateUtils.DAY_IN_MILLIS;
		// The long division truncates before widening to double, so 299999 ms since the impression
		// gives 4 minutes, not 4.99.
		double minsFromLastImp = (now - lastImpression) / DateUtils.MINUTE_IN_MILLIS;

		// Checked in order: an engaged item never shows, one seen within 5 minutes shows again,
		// otherwise it needs 5 sessions and 14 whole days. Example: 10 days and 8 sessions gives
		// 10 < 14, so it is hidden. With no saved impression, lastImpression is 0, so only the
		// session count matters.
		boolean shouldShow;
		if (wasEngaged) {
			shouldShow = false;
		}
		else if (minsFromLastImp <= 5) {
			LogUtils.LOGI(TAG, "Same session showing again");
			shouldShow = true;
		}
		else if (sessionsCount >= 5 && daysFromLastImp >= 14) {

			LogUtils.LOGI(TAG, "Showing rate item");
			shouldShow = true;
		}
		else {
			shouldShow = false;
		}
		return shouldShow;

	}

	@Override
	public int getType() {
		return GrowItem.RATE_US;
	}

	@Override
	public void init(final Context context) {

	}

	@Override
	protected void logAnalyticEvent() {
		// Feedback is reported only in the feedback step; any other step is reported as Rate us.
		AnalyticsManager.log("Rate us item engaged", EventParameter.from("Type", mCurrentState == STATE_FEEDBACK? "Feedback" : "Rate us") );
	}

	private String getURL(Context context) {
		// %1$s is filled with the running app's own package name.
		return String.format("https://market.android.com/details?id=%1$s", context.getPackageName());
	}
}
