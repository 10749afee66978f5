/*
 * Tracks the events for one ad shown in a single ZenitView. On each updateAdState call, a view
 * with any part on screen sends a show, which also starts its video. If at least half the view
 * shows, a view event is posted for one second later; otherwise pending checks are dropped. A view
 * fully off screen sends a hide and pauses the video. mEventState keeps the last event sent so
 * repeats are skipped.
 */
package com.zendevio;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.zendevio.ad.BaseAd;

class ViewController {

	private BaseAd mAd;
	private Handler mHandler;
	private View mRoot;
	private ZenitAdListener mAdListener;
	/**
	 * True only while at least half of the view was on screen at the last check; the delayed
	 * onAdView reads it.
	 */
	private boolean mVisibility;
	/**
	 * Last event sent for this ad; it starts at 0 until the first event.
	 */
	private int mEventState;
	
	void destroy() {
		
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		
		mAd = null;
		mAdListener = null;
	}

	public ViewController(BaseAd item, ZenitAdListener listener, ZenitView zenitView) {
		mAd = item;
		mAdListener = listener;
		mHandler = new Handler(Looper.getMainLooper());
		mRoot = zenitView;
	}

	void updateAdState(ZenitView view) {
		
		if (mAd != null) {

			Rect r = new Rect();
			
			boolean visibleCompletely = view.getGlobalVisibleRect(r);
			int halfOfView = view.getHeight() / 2;

			if(visibleCompletely) {
				
				onAdShow();
				if (r.height() < halfOfView) {
					mVisibility = false;
					// Cancels a pending view check so an ad that dropped below half within the
					// second sends no view event.
					mHandler.removeCallbacksAndMessages(null);
				} else {
					mVisibility = true;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							onAdView();
						}
					}, 1000);
				}
			}
			else {
				
				mVisibility = false;
				onAdHide();
			}	
		}
	}

	void onAdView() {

		if (!mVisibility || mEventState == AdState.AD_VIEW) {
			return;
		}
		
		String url = mAd.getImpressions().get(AdState.AD_VIEW);
		EventTracker.getInstance().track(url);
		mEventState = AdState.AD_VIEW;

		if(mAdListener != null) { 
			mAdListener.onZenitAdView();
		}
	}

	void onAdHide() {

		// Repeated updates while the view is off screen send only one hide.
		if (mAd == null || mEventState == AdState.AD_HIDE) {
			return;
		}

		String url = mAd.getImpressions().get(AdState.AD_HIDE);
		EventTracker.getInstance().track(url);
		mEventState = AdState.AD_HIDE;

		if(mAdListener != null) { 
			mAdListener.onZenitAdHide();
		}
		
		pauseVideo();
	}

	void onAdLoaded() {

		if (mAd != null) {
			String url = mAd.getImpressions().get(AdState.AD_LOAD);
			EventTracker.getInstance().track(url);
			mEventState = AdState.AD_LOAD;

			if(mAdListener != null) { 
				mAdListener.onZenitAdLoaded();
			}
		}
	}

	void onAdShow() {

		if (mAd == null || mEventState == AdState.AD_VIEW || mEventState == AdState.AD_SHOW) {
			return;
		}

		String url = mAd.getImpressions().get(AdState.AD_SHOW);
		EventTracker.getInstance().track(url);
		mEventState = AdState.AD_SHOW;

		if(mAdListener != null) { 
			mAdListener.onZenitAdShow();
		}

		playVideo();
	}

	void onVideoEvent(String url) {
		EventTracker.getInstance().track(url);
	}

	private void pauseVideo() {

		final VideoView videoView = ((VideoView)mRoot.findViewWithTag("video"));		

		if ( videoView != null ) {
			if ( videoView.isPlaying() ) {
				videoView.pause();
			}
		}
	}
	
	private void playVideo() {
		
		final VideoView videoView = ((VideoView)mRoot.findViewWithTag("video"));		

		if ( videoView != null ) {
			videoView.start();
		}
	}
}
