/*
 * Wraps Google Play in-app billing (API version 3, through the IInAppBillingService binder) and a
 * trial-status web endpoint to decide whether ads are shown. bindIAB binds to the Play Store
 * billing service, and once billing is confirmed supported it calls init. init fills a fresh
 * IABData on a background thread from checkTrial and checkPurchase, then reports onConnected or
 * onError to the listener. Trial state is persisted in SharedPreference under "started_trial" and
 * "on_trial". beginTrial, consumePurchase and onAdRemovalPurchased all re-run init, and unbindIAB
 * ends the helper's life, after which bindIAB throws.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPHelper {

	public static String TAG = IAPHelper.class.getCanonicalName();
	public static final int IABHELPER_OK = 1000;
	/**
	 * Passed to IABEventListener.onError on every failure path shown here.
	 */
	public static final int IABHELPER_ERROR =-1000;
	public static final String AD_REMOVAL_SKU = "ads_removal";

	/**
	 * The host comes from a system property, with a fallback. The two placeholders are filled in
	 * order with getDeviceId() and getProductId().
	 */
	private String URL_FMT = System.getProperty(ElnoVikApplication.HOST_PROPERTY, "http://trial-api.example/") + "api/android/check_trial/%1s/%2s";
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	/**
	 * Billing API response codes: 0 is success and 7 means the item is already owned.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final String TEST_SKU = "android.test.purchased";
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private ServiceConnection mServiceConn;
	private Context mCon;
	/**
	 * Only beginTrial sets this, and nothing here clears it. From then on checkTrial queries the
	 * server even when "on_trial" is false, and each successful init broadcasts the trial-started
	 * event.
	 */
	private boolean firstTrialRequest;
	/**
	 * Timestamps used only for the duration log lines; start is set in bindIAB.
	 */
	private long start,end;

	private boolean isDestroyed;
	private boolean isIABSetupDone;
	/**
	 * Null until onServiceConnected and again after a disconnect; every billing call dereferences
	 * it directly.
	 */
	private IInAppBillingService mService;
	/**
	 * Replaced with a new object at the start of each init run; null before the first run.
	 */
	private IABData mData;

	private IABEventListener mListener;

	/**
	 * No listener is set here, and onServiceConnected calls init only when a listener exists, so
	 * binding alone never loads data for this instance.
	 */
	public IAPHelper(Activity ctxt){
		this(ctxt,null);		
	}

	public IAPHelper(Context ctxt,IABEventListener listener){
		// Holds the application context rather than the caller's context, so the activity passed
		// in is not retained.
		mCon = ctxt.getApplicationContext();
		mListener = listener;
	}

	/**
	 * Requires a connected mService. The purchase result is delivered to the activity's
	 * onActivityResult with request code 1001, and onAdRemovalPurchased is meant to be called from
	 * there.
	 */
	public void purchaseAdRemoval(Activity activity) {

		try {
			Bundle buyIntentBundle = 
					mService.getBuyIntent(3,mCon.getPackageName(), AD_REMOVAL_SKU,
							ITEM_TYPE_INAPP, null);
			int resCode = buyIntentBundle.getInt("RESPONSE_CODE");

			if(resCode == BILLING_RESPONSE_RESULT_OK){
				PendingIntent pendingIntent =
						buyIntentBundle.getParcelable("BUY_INTENT");
				if(pendingIntent != null){
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), 
							0, 0, 0);
				}
			}else if(resCode == RESULT_ITEM_ALREADY_OWNED){
				LogUtils.LOGW(TAG, " item already owned!");
			}

		} catch (IntentSender.SendIntentException|RemoteException e) {
			e.printStackTrace();
		}
	}

	private void init(){
		LogUtils.LOGI(TAG, "Init");
		// Both checks make blocking calls, which is why they run in doInBackground; onPostExecute
		// then runs on the main thread.
		new AsyncTask<Void, Void, Boolean>(){


			@Override
			protected Boolean doInBackground(Void... params) {
				// Readers such as showAds can see this object while its fields are still defaults
				// (false, 0, null).
				mData = new IABData();

				boolean getTrialStatus = checkTrial();
				boolean getPurchaseStatus = checkPurchase();

				end = System.currentTimeMillis();

				LogUtils.LOGI(TAG, String.format("total init took %d ms", end - start));

				// A failure in either check turns the whole result into IABHELPER_ERROR.
				return getPurchaseStatus && getTrialStatus;

			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					LogUtils.LOGI(TAG, "doneQuery, " + mData.toString());

					// With no listener, a successful result is only logged and no broadcast is
					// sent.
					if(mListener == null){
						return;
					} else {
						mListener.onConnected();

						if(firstTrialRequest){
							broadcastEvent("EVENT_IAB_TRIAL_STARTED");
						}					
					}

				} else if(mListener != null) {
					mListener.onError(IABHELPER_ERROR);
				}

				super.onPostExecute(result);
			}

		}.execute();
	}

	public boolean onTrial(){		
		return SharedPreference.readBoolean("on_trial", false);
	}

	/**
	 * Returns false before the first init; for example, isInTrial false and purchasedRemoval false
	 * gives true.
	 */
	public boolean showAds(){
		return mData != null && !mData.isInTrial && 
				!mData.purchasedRemoval;
	}

	public boolean purchasedAdRemoval(){		
		return mData != null && mData.purchasedRemoval;
	}

	public String getDeviceId(){		
		return android.provider.Settings.Secure.getString(mCon.getContentResolver(), 
				android.provider.Settings.Secure.ANDROID_ID);
	}

	public String getProductId(){
		// For example, package "a.b" gives "a.b.ads".
		return mCon.getPackageName().concat(".ads");
	}

	public boolean startedTrial(){
		return SharedPreference.readBoolean(
				"started_trial", false);

	}

	/**
	 * Returns true when the trial state is settled, either locally or from a successful server
	 * reply. Returns false on a non-2xx response or any exception, which makes init report an
	 * error.
	 */
	private boolean checkTrial(){

		// The trial was never started, so the device is not in trial and no request is made.
		if(!startedTrial()){			
			mData.isInTrial = false;
			return true;	
		} 

		//on the first trial request the server is queried even if
		//no trial is stored yet
		if(!onTrial() && !firstTrialRequest){
			mData.isInTrial = false;
			return true;
		}

		String url = String.format(URL_FMT, getDeviceId(), getProductId());

		OkHttpClient client = new OkHttpClient();

		Authenticator authenticator = new Authenticator() {

			// Returning null declines proxy authentication, so a proxy challenge ends the call.
			@Override
			public Request authenticateProxy(Proxy proxy, Response response)
					throws IOException {
				return null;
			}

			// On a 401 challenge, OkHttp retries the same request with a Basic Authorization
			// header.
			@Override
			public Request authenticate(Proxy proxy, Response response)
					throws IOException {

				String credential = Credentials.basic("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
				return response.request().newBuilder().header("Authorization",
				credential).build();
			}
		};

		client.setAuthenticator(authenticator);

		Request request = new Request.Builder()
		.url(url).build();

		try {
			// A synchronous call, which is acceptable only because checkTrial runs inside
			// doInBackground.
			Response response = client.newCall(request).execute();

			if(!response.isSuccessful()){
				return false;
			} else {
				Gson gson = new Gson();				
				String body = response.body().string();				
				// Gson maps JSON keys onto the same-named IABData fields; only the three trial
				// fields are copied.
				IABData trialResponse = gson.fromJson(body, IABData.class);				
				mData.isInTrial = trialResponse.isInTrial;
				mData.timeToExpiration = trialResponse.timeToExpiration;
				mData.trialEndDate = trialResponse.trialEndDate;	
				
				long now = System.currentTimeMillis();
				// trialEndDate is compared against currentTimeMillis, so it is treated as epoch
				// milliseconds. For example, an end of 1000 at now 2000 forces isInTrial to false
				// whatever the server said.
				if(now >= mData.trialEndDate){
					mData.isInTrial = false;
				}

				// Persisted so onTrial() and the next checkTrial can skip the server while not in
				// trial.
				SharedPreference.writeBoolean("on_trial",
						mData.isInTrial);
			}

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Consumes every owned in-app item returned by getPurchases and then re-runs init. init runs
	 * even if the billing call threw.
	 */
	public void consumePurchase(){

		try {
			Bundle ownedItems = 
					mService.getPurchases(3,mCon.getPackageName(), 
							ITEM_TYPE_INAPP, null);
			int response = ownedItems.getInt("RESPONSE_CODE");

			if(response == BILLING_RESPONSE_RESULT_OK){
				ArrayList<String> purchaseDataList =
						ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);                       

				if(purchaseDataList != null && !purchaseDataList.isEmpty()){
					for(String str : purchaseDataList){
						JSONObject obj;
						try {
							obj = new JSONObject(str);
							String token = obj.getString("purchaseToken");

							mService.consumePurchase(3, mCon.getPackageName(), token);

						} catch (JSONException e) {
							e.printStackTrace();
						}					
					}				

				}

			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		init();

	}

	/**
	 * Makes two queries: SKU details, for the ad-removal price, and owned items, for the purchase
	 * flag. A non-zero response code still returns true with the defaults left in mData; only an
	 * exception returns false.
	 */
	private boolean checkPurchase() {
		try {
			Bundle ownedItems = 
					mService.getPurchases(3,mCon.getPackageName(), 
							"inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if(response == 0){

				ArrayList<String> ownedSkus = new ArrayList<String>();
				ownedSkus.add(AD_REMOVAL_SKU);

				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", 
						ownedSkus);

				Bundle skuDetails = mService.getSkuDetails(3, 
						mCon.getPackageName(), "inapp", querySkus);

				int resp = skuDetails.getInt("RESPONSE_CODE");
				if(resp == 0){
					ArrayList<String> responseList 
					= skuDetails.getStringArrayList("DETAILS_LIST");
					if(responseList != null){
						for(String thisResponse : responseList){
							// A JSONException here reaches the outer catch and makes the whole
							// check fail.
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String price = object.getString("price");
							if(sku.equals(AD_REMOVAL_SKU)){
								mData.adRemovalPrice = price;
							}
						}
					}
				}

				ArrayList<String> ownedSkus2 =
						ownedItems.getStringArrayList(
								RESPONSE_INAPP_ITEM_LIST);

				// The flag is set only when AD_REMOVAL_SKU appears in the list; otherwise it stays
				// false from the fresh IABData.
				if(ownedSkus2 != null && !ownedSkus2.isEmpty()){
					for(int i = 0; i < ownedSkus2.size(); ++i){
						String sku = ownedSkus2.get(i);
						if(!TextUtils.isEmpty(sku)){

							if(sku.equals(AD_REMOVAL_SKU)){
								mData.purchasedRemoval = true;
							}
						}
					}
				} else {
					mData.purchasedRemoval = false;
				}

			}		

			return true;

		} catch (Exception e) {
			return false;
		}		
	}

	/**
	 * The flag is written before init, so checkTrial sees startedTrial() as true and, through
	 * firstTrialRequest, queries the server.
	 */
	public void beginTrial() {
		SharedPreference.writeBoolean("started_trial", true);
		firstTrialRequest = true;

		init();
	}	

	public long getTrialEndDate(){
		// Requires init to have run at least once, since mData is read without a null check. The
		// value is 0 until the server answers.
		return mData.trialEndDate;
	}

	public String getAdsRemovalPrice() {
		// Empty until checkPurchase has read the price from the SKU details.
		return mData != null && mData.adRemovalPrice != null
				? mData.adRemovalPrice : "";
	}

	public void onAdRemovalPurchased(){
		// init is asynchronous, so the broadcast and the revenue log run before the refreshed data
		// arrives; the price comes from whichever mData is current.
		init();
		broadcastEvent("EVENT_AD_REMOVAL_PURCHASED");
		AnalyticsManager.logRevenue(IAPHelper.AD_REMOVAL_SKU, getAdsRemovalPrice());
	}

	public void bindIAB(){
		start = System.currentTimeMillis();

		// Can be called once per instance; after unbindIAB it always throws.
		if(isDestroyed || isIABSetupDone){
			throw new IllegalStateException("IAB helper is already set up or destryoed");			
		}
		///start service
		LogUtils.LOGI(TAG, "Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				LogUtils.LOGI(TAG, "Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Ignores a connection that arrives after unbindIAB.
				if(isDestroyed)
					return;

				LogUtils.LOGI(TAG, "Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mCon.getPackageName();
				try {
					// Any non-zero answer means in-app billing is unavailable, and the listener
					// gets an error.
					int response = mService.isBillingSupported(3, packageName, "inapp");

					if ( response != 0) {								
						if(mListener != null)
							mListener.onError(IABHELPER_ERROR);
						return;
					} else {

						if(mListener != null){							
							end = System.currentTimeMillis();
							LogUtils.LOGI(TAG, String.format("binding took %d ms", end - start));						
							init();
						}
					}

				}catch(RemoteException e){
					if(mListener != null)
						mListener.onError(IABHELPER_ERROR);
					e.printStackTrace();
				}
			}
		};
		// The Play Store package is set explicitly because service intents must be explicit to
		// bind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding happens only when some service resolves the intent; otherwise the listener is
		// told at once.
		List<ResolveInfo> intentServices = mCon.getPackageManager()
				.queryIntentServices(serviceIntent, 0);
		if (intentServices != null && !intentServices.isEmpty()) {
			// service available to handle that Intent
			mCon.bindService(serviceIntent, mServiceConn, 
					Context.BIND_AUTO_CREATE);
		}
		else {
			mServiceConn = null; // nothing bound: nothing to unbind
			if(mListener != null)
				mListener.onError(IABHELPER_ERROR);
		}
	}

	/**
	 * Safe to call when binding never happened, since mServiceConn is null then. Clearing the
	 * listener stops later callbacks.
	 */
	public void unbindIAB(){
		if (mServiceConn != null) {
			LogUtils.LOGI(TAG, "Unbinding from service.");
			if (mCon != null) mCon.unbindService(mServiceConn);
		}

		isDestroyed = true;
		isIABSetupDone = false;
		mListener = null;						
	}

	/**
	 * Filled by init and also used as the Gson target for the trial server's JSON.
	 */
	public static class IABData {
		public boolean isInTrial;
		public long timeToExpiration; 
		public long trialEndDate;
		public String adRemovalPrice;
		public boolean purchasedRemoval;

		public IABData(){
		}

		@Override
		public String toString(){
			StringBuilder builder = new StringBuilder();
			builder.append("trail ").append(isInTrial).append("\n")
			.append("timeToExpiration ").append(timeToExpiration).append("\n")
			.append("trialEndDate ").append(trialEndDate).append("\n")
			.append("purchsedRemoval ").append(purchasedRemoval);
			return builder.toString();
		}
	}	

	/**
	 * Both callbacks run on the main thread, from onPostExecute or onServiceConnected.
	 */
	public interface IABEventListener {
		void onConnected();
		void onError(int errorCode);
	}

	private void broadcastEvent(String intentName) {
		// Delivered only within this app through LocalBroadcastManager.
		Intent i = new Intent(intentName);
		LocalBroadcastManager.getInstance(mCon).sendBroadcast(i);
	}
}
