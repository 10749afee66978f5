/*
 * Shows an ads-removal screen whose content depends on in-app billing state reported by IAPHelper.
 * onCreate shows a progress bar, then creates and binds the helper with this activity as its
 * listener. The onConnected or onError callback hides the progress bar: an error shows the empty
 * view, while a connection picks one of four states and passes it to initUI. initUI inflates the
 * layout for that state and, unless removal is already bought, sets up the remove-ads button with
 * its price. onActivityResult records the outcome of a purchase for request code 1001, and
 * onBackPressed logs an event when the after-trial screen was shown.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.IAPHelper;
import com.elnovik.utilities.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsRemovalActivity extends AppCompatActivity implements IAPHelper.IABEventListener {


    private ContentLoadingProgressBar mProgress;
    private TextView mEmpty;
    private TextView mTrial;
    private TextView mRemoveAds;
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
    private IAPHelper iapHelper;
    private Toolbar mToolbar;
    /**
     * Set only by initAfterTrial and read in onBackPressed, so the "Trial ended shown" event is
     * logged only after the after-trial layout has been inflated.
     */
    private boolean seenTrialEnd;
    /**
     * Screen state codes chosen in onConnected and compared with == in initUI; exactly one of the
     * four branches there matches each value.
     */
    private static int STATE_BEFORE_TRIAL = 0;
    private static int STATE_ON_TRIAL = 1;
    private static int STATE_AFTER_TRIAL = 2;
    private static int STATE_AD_REMOVAL_PURCHASED = 3;
    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInflater = LayoutInflater.from(this);

        setContentView(R.layout.activity_ads_removal);
        mToolbar = getToolbar();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEmpty = (TextView) findViewById(R.id.empty_view);
        mProgress = (ContentLoadingProgressBar) findViewById(R.id.progress);
        // The spinner stays visible until the helper calls back with onConnected or onError, both
        // of which hide it.
        mProgress.show();

        iapHelper = new IAPHelper(this, this);
        // The helper received this activity as its listener, so the state-specific UI is built in
        // the callbacks rather than here.
        iapHelper.bindIAB();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindIAB in onCreate.
        iapHelper.unbindIAB();
    }

    private void initUI(int state) {


        // Clearing the container first means a repeated onConnected replaces the previous state
        // layout instead of stacking a second one under it.
        mContainer = (ViewGroup) findViewById(R.id.container);
        if (mContainer != null) {
            mContainer.removeAllViews();
        }
        if (state == STATE_BEFORE_TRIAL) {
            initBeforeTrial();
        }
        if (state == STATE_ON_TRIAL) {
            initOnTrial();
        }
        if (state == STATE_AFTER_TRIAL) {
            initAfterTrial();
        }
        if (state == STATE_AD_REMOVAL_PURCHASED) {
            initAdRemovalPurchased();
        } else {
            // Runs for every state except purchased; the label becomes the remove_ads string, a
            // space, then the price text from the helper, and a click starts the removal purchase.
            mRemoveAds = (TextView) findViewById(R.id.remove_ads);
            if (!iapHelper.purchasedAdRemoval()) {
                mRemoveAds.setText(getString(R.string.remove_ads).concat(" ").concat(iapHelper.getAdsRemovalPrice()));
                mRemoveAds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iapHelper.purchaseAdRemoval(AdsRemovalActivity.this);

                    }
                });
            }
        }


    }

    private void initOnTrial() {

        mInflater.inflate(R.layout.ads_removal_on_trial, mContainer, true);
        mTrial = (TextView) findViewById(R.id.trial_button);
        // The trial label embeds the helper's trial end date, formatted by DateTimeUtil, into the
        // app_free_until string.
        if (iapHelper != null) {
            mTrial.setText(getString(R.string.app_free_until, DateTimeUtil.getFormattedDate(iapHelper.getTrialEndDate())));
        }

    }

    private void initBeforeTrial() {


        mInflater.inflate(R.layout.ads_removal_before_trial, mContainer, true);
        mTrial = (TextView) findViewById(R.id.trial_button);
        mTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only switches to a waiting label here; it does not rebuild the screen
                // for the on-trial state.
                iapHelper.beginTrial();
                mTrial.setText(getString(R.string.please_wait));
            }
        });

    }

    private void initAdRemovalPurchased() {
        mInflater.inflate(R.layout.ads_removal_purchsed, mContainer, true);

    }

    private void initAfterTrial() {

        mInflater.inflate(R.layout.ads_removal_after_trial, mContainer, true);
        seenTrialEnd = true;
        View noTnx = findViewById(R.id.no_tnx);
        noTnx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "No thanks" lets native ads show again and leaves through onBackPressed, which
                // also logs the trial-ended event because seenTrialEnd is already true.
                NativeAdsManager.getInstance(AdsRemovalActivity.this).setCanShowAds(true);
                onBackPressed();
            }
        });
    }

    /**
     * Finds the toolbar once and installs it as the support action bar; onCreate calls this before
     * getSupportActionBar so the action bar calls find a toolbar.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A purchase counts only with RESULT_OK, a RESPONSE_CODE extra of 0 (a missing extra also
        // reads as 0) and non-null purchase data; any other result is logged as a dismissed
        // dialog.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK && responseCode == 0 && purchaseData != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // Throws JSONException when productId is missing, and the catch below then
                    // skips both the analytics event and onAdRemovalPurchased.
                    String sku = jo.getString("productId");

                    if (sku.equals("ads_removal")) {


                    }
                    fireIAPDialogEvent(true);
                    iapHelper.onAdRemovalPurchased();
                    LogUtils.LOGI(IAPHelper.TAG, "You have bought the " + sku + ". Excellent choice");

                } catch (JSONException e) {
                    LogUtils.LOGI(IAPHelper.TAG, "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else {
                fireIAPDialogEvent(false);
            }
        }
    }

    private void fireIAPDialogEvent(boolean bought) {
        // Logs the trial flag and the result labelled "Purchased No-Ads" when bought is true,
        // otherwise "Dismissed".
        AnalyticsManager.log("IAP Dialog", EventParameter.from("in-trail", iapHelper.onTrial()),
                EventParameter.from("result", bought, "Purchased No-Ads", "Dismissed"));
    }


    @Override
    public void onError(int error) {
        mProgress.hide();
        mEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnected() {
        mProgress.hide();
        mEmpty.setVisibility(View.GONE);
        // Precedence: a completed purchase wins, then a trial that has never started, and only a
        // started trial is split into on-trial or after-trial by onTrial().
        if (iapHelper.purchasedAdRemoval()) {
            initUI(STATE_AD_REMOVAL_PURCHASED);
        } else if (!iapHelper.startedTrial()) {
            initUI(STATE_BEFORE_TRIAL);
        } else {
            boolean onTrial = iapHelper.onTrial();
            if (!onTrial) {
                initUI(STATE_AFTER_TRIAL);
            } else {
                initUI(STATE_ON_TRIAL);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (seenTrialEnd) {
            AnalyticsManager.log("Trial ended shown", EventParameter.from("Purchased no-ads", iapHelper.purchasedAdRemoval()));
        }
    }
}
