/*
 * Supplies the feed card that offers a +1 for the app's store page, shown only to users who
 * already engaged with the rate-us card. getView inflates a full or collapsed layout depending on
 * the list mode and wires the close and +1 buttons. Both buttons end in collapse, whose animation
 * end broadcasts removal of this card type and records an impression time. canBeShown reads the
 * saved impression and engagement values of both cards, together with the session count, to decide
 * eligibility.
 */
package com.elnovik.grow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.google.android.gms.plus.PlusOneButton;
import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.ViewUtils;

public class GPlusItem extends GrowItem {

    private PlusOneButton mPlusOneButton;

    private View mRoot;

    private PlusOneButton.OnPlusOneClickListener mListener;

    /**
     * Request code the hosting activity receives in onActivityResult after the +1 flow.
     */
    public static final int PLUS_ONE_REQUEST_CODE = 5;

    @Override
    public View getView(ViewGroup parent, View oldView, final Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        int listMode = UIUtils.getListMode(context);
        // The expanded list mode uses the full layout, and any other mode uses the collapsed one.
        mRoot = mInflater.inflate(listMode == Constants.MODE_EXPANDED ? R.layout.grow_item_gplus : R.layout.grow_item_gplus_collapsed, parent, false);

        final View close = mRoot.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without a +1 collapses at once and records only an impression, not an
                // engagement.
                collapse(0, context);

            }
        });

        mPlusOneButton = (PlusOneButton) mRoot.findViewById(R.id.plus_one_button);
        mPlusOneButton.setSize(PlusOneButton.SIZE_STANDARD);
        mListener = new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent intent) {
                // Engagement is saved before the +1 flow starts, so the card is not offered again.
                // The context must be an Activity for this cast, and the card collapses 7000 ms
                // later.
                recordEngagement();
                ((Activity) context).startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
                collapse(7000, context);
            }
        };

        // Runs after mListener is built, so the +1 button is initialized with a real listener.
        init(context);

        return mRoot;
    }

    private void collapse(int startOffset, final Context context) {
        if (mRoot != null) {
            ViewUtils.collapse(mRoot, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Tells listeners through a local broadcast to drop the card of type G_PLUS.
                    // The impression timestamp is saved only once the collapse has finished.
                    Intent i = new Intent("event_remove_gi");
                    i.putExtra("grow_item_type", G_PLUS);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    recordImpression();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }, startOffset);
        }
    }

    @Override
    public String getKey() {
        return "grow_gplus";
    }

    @Override
    public boolean canBeShown() {
        // Missing preferences count as never shown and never engaged.
        long timeLast = SharedPreference.readLong(impKey(), 0);
        boolean isEngaged = SharedPreference.readBoolean(engKey(), false);
        long now = System.currentTimeMillis();
        // Uses long division, so diff counts whole days: 7.9 days gives 7, which fails the "> 7"
        // test. rateUsDiff divides a double and keeps the fraction.
        double diff = (now - timeLast)/ DateUtils.DAY_IN_MILLIS;

        RateUsItem item = new RateUsItem();
        boolean rateUsIsEngaged = SharedPreference.readBoolean(item.engKey(), false);
        double rateUsTimeLast = SharedPreference.readLong(item.impKey(), 0);
        double rateUsDiff = (now - rateUsTimeLast)/DateUtils.DAY_IN_MILLIS;

        // Requires all of these: rate-us already engaged, more than 7 days since either card was
        // last shown, no earlier +1 engagement, and at least 5 sessions.
        return rateUsIsEngaged && rateUsDiff > 7 && diff > 7 && !isEngaged &&
                GrowManager.getSessionCount() >= 5;
    }

    @Override
    public int getType() {
        return G_PLUS;
    }

    @Override
    public void init(Context context) {
        // Does nothing before getView has created the button.
        if (mPlusOneButton != null) mPlusOneButton.initialize(getURL(context), mListener);
    }

    @Override
    protected void logAnalyticEvent() {
        AnalyticsManager.log("Google plus item engaged");
    }

    private String getURL(Context context) {
        return String.format("https://market.android.com/details?id=%1$s", context.getPackageName());
    }
}
