/*
 * Queues listeners that want a Britevex ad and hands each one the shared Britevex instance once
 * the SDK reports ready ads. A newAdsToShow status sets hasAds and starts a runnable on the
 * handler. Every five seconds that runnable serves queued listeners in arrival order for as long
 * as ads remain ready. A noAdsToShow status fails and drops every queued listener, and onDestroy
 * stops the recurring check.
 */
package com.elnovik.adapters;

import android.content.Context;
import android.os.Handler;

import com.britevex.sdk.Britevex;

import java.util.ArrayList;

/**
 * This class helps in interaction between the AdServer (which can be slow), and the loading of ads in a list view
 */
public class BritevexHelper {

			private ArrayList<BritevexAdListener> listeners;
			private boolean hasAds;

			private Handler mHandler;
			String TAG = getClass().getCanonicalName();
			/**
			 * Delay between dispatch passes, in milliseconds.
			 */
			private static long RE_CHECK_TIME = 5000;

			private Britevex britevex;

			public BritevexHelper(Context context, String key, boolean directSellAds) {
				britevex = new Britevex(context, key, directSellAds);
				init();
			}

			private void init() {

				// The Handler binds to the looper of the thread that runs the constructor, so the
				// recurring check runs on that thread.
				mHandler  = new Handler();
				listeners = new ArrayList<BritevexAdListener>();

				britevex.setOnStatusChangeListener(
						new Britevex.OnStatusChangeListener()
						{
								@Override
								public void newAdsToShow()
								{
										hasAds = true;
										mHandler.post( recurringChecker );
								}
								@Override
								public void noAdsToShow()
								{
										dispatchFailed();
								}
						});
			}

			private void dispatchFailed() {
				for(int i = 0; i< listeners.size();i++) {
					listeners.get(i).onAdFailed();
				}
				listeners.clear();
			}

			private void dispatchLoaded() {
				// Stops as soon as any condition fails and leaves the remaining listeners queued
				// for the next pass five seconds later.
				while (hasAds && !listeners.isEmpty() &&
						britevex.getNumberOfAdsReadyToShow() > 0) {
					listeners.remove(0).onAdLoaded(britevex);
				}
			}
			public void addPendingListener(BritevexAdListener listener) {
				// A listener is served at once only when ads were announced and one is ready;
				// otherwise it waits for dispatchLoaded or dispatchFailed.
				if (hasAds && britevex.getNumberOfAdsReadyToShow() > 0) {
					listener.onAdLoaded(britevex);
					britevex.fetchAdsIfReadyForMore();
				} else {
						listeners.add(listener);
				}
			}

			public void onDestroy() {
				mHandler.removeCallbacks(recurringChecker);
			}

			private Runnable recurringChecker = new Runnable() {
				public void run() {
					dispatchLoaded();
					mHandler.postDelayed(this, RE_CHECK_TIME);
				}
			};

			public interface BritevexAdListener {
				void onAdLoaded(Britevex britevex);
				void onAdFailed();
			}

			public Britevex getBritevex() {
				return britevex;
			}
}
