/*
 * Tracks ads placed in a scrolling list by position: it builds and caches one view per ad position
 * and reports load, show, view and hide events for each position to EventTracker and the listener.
 * A caller passes the list, its data and an AdDetector to updateAdState. Visible ad rows go
 * through confirmVisibility, which records whether at least half the row shows and, if so,
 * schedules onAdView one second later. Off-screen ad rows are marked not visible and passed to
 * onAdHide. mEventsMap holds the last event sent for each position, and the event methods check it
 * so a repeated call sends nothing new.
 */
package com.zendevio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zendevio.ad.BaseAd;
import com.zendevio.ad.ImageAd;
import com.zendevio.ad.MarkupAd;
import com.zendevio.ad.TileTextAd;
import com.zendevio.ad.VideoAd;

import java.util.List;

class StreamController {

	private static final String TAG = StreamController.class.getSimpleName();

	/**
	 * Runs the delayed view checks on the main thread; destroy removes any that are still pending.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Built ad views keyed by list position, so getAdView hands back the same view for a position
	 * and the video pause and resume methods can find it.
	 */
	private SparseArray<View> mViewMap = new SparseArray<View>();
	/**
	 * Last event sent for each position; a position with no entry reads as 0.
	 */
	private SparseIntArray mEventsMap = new SparseIntArray();
	/**
	 * Whether at least half of the row at each position was on screen at the last check; a
	 * position never checked reads as false, so onAdView sends nothing for it.
	 */
	private SparseBooleanArray mVisibilityMap = new SparseBooleanArray();

	private ViewBinder mBinder;
	private ZenitAdListener mListener;
	
	StreamController() {}

	void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mViewMap.clear();
		mVisibilityMap.clear();
		mBinder = null;
		mListener = null;
	}
	
	void setViewBinder(ViewBinder binder) {
		mBinder = binder;
	}
	
	void setListener(ZenitAdListener listener) {
		mListener = listener;
	}

	/**
	 * getGlobalVisibleRect puts the on-screen part of the view in r and returns false when none of
	 * it shows; in that case the map is left as it was. With a row 200 px tall, half is 100: a
	 * visible height of 80 stores false, while 150 stores true and posts onAdView for 1000 ms
	 * later. That call reads the map again, so an ad scrolled away within the second sends no view
	 * event. Each call can post another runnable, and onAdView's state check stops a second view
	 * event.
	 */
	public void confirmVisibility(View view, final BaseAd item, final int position) {

		if (item == null || view == null) {
			return;
		}

		Rect r = new Rect();
		boolean visibleCompletely = view.getGlobalVisibleRect(r);
		int halfOfView = view.getHeight() / 2;
				
		if(visibleCompletely) { 	
			if (r.height() < halfOfView) {
				mVisibilityMap.put(position, false);
			} else {
				mVisibilityMap.put(position, true);

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onAdView(item, position);
					}
				}, 1000);
			}
		}
	}
	
	public void adClicked(BaseAd ad, Context context, int position){
		
		// video and markup ads handle clicks themselves; an ad without a click URL leads nowhere
		if (ad.getType() == AdType.VIDEO || ad.getType() == AdType.MEDIATION || ad.getClickUrl() == null) {
			return;
		}
		
		// Sends a hide only when this position was last shown or viewed, and does so before the
		// browser takes over.
		onAdHide(ad, position);

		if (mListener != null) {
			mListener.onZenitAdClicked();
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickUrl()));
		// Needed because the context passed in may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Only rows from first to last have child views, so a data index maps to child i - first; for
	 * example first = 5 and i = 7 gives child 2. A last of -1 means no rows are laid out, and then
	 * nothing is done. Every data item that the detector marks as an ad must be a BaseAd for the
	 * casts below.
	 */
	public void updateAdState(AbsListView listview, List data, AdDetector detector) {

		int first = listview.getFirstVisiblePosition();
		int last = listview.getLastVisiblePosition();
		
		if (last != -1) {
			for (int i = 0; i < data.size(); i++) {
				if (i >= first && i <= last) {
					if(detector.isAd(i)) {

						int childIndex = i - first;
						View view = listview.getChildAt(childIndex);
						BaseAd item = (BaseAd)data.get(i);

						confirmVisibility(view, item, i);
					}
				}
				else {
					// Ad rows outside the visible range are marked not visible, so a view check
					// posted earlier for them sends nothing.
					if (detector.isAd(i)) {
						mVisibilityMap.put(i, false);
						BaseAd item = (BaseAd)data.get(i);
						onAdHide(item, i);
					}
				}
			}
		}
	}

	/**
	 * A position already in the cache returns its view without looking at the item again,
	 * including a null view stored for an unknown ad type. For tile text ads with a binder set,
	 * the binder's layout is inflated and each view found by its id is filled; an id that matches
	 * nothing is skipped.
	 */
	View getAdView(LayoutInflater inflater, ViewGroup parent, BaseAd item, int position) {

		View view = null;

		if (mViewMap.indexOfKey(position) >= 0) {
			return mViewMap.get(position);
		}

		Context context = inflater.getContext();

		switch (item.getType()) {
		case AdType.IMAGE:
			view = buildImageView(context, (ImageAd)item);
			break;
		case AdType.TILETEXT:
			
			if(mBinder == null) {
				view = buildTileTextView(context, (TileTextAd)item);
			}else {
				view = inflater.inflate(mBinder.getLayout(), parent, false);
				
				ImageView icon = (ImageView)view.findViewById(mBinder.getImageId());
				TextView title = (TextView)view.findViewById(mBinder.getTitleId());
				TextView subTitle = (TextView)view.findViewById(mBinder.getSubTitleId());

				if(title != null) {
					title.setText(((TileTextAd)item).getTitle());
				}
				
				if(subTitle != null) {
					subTitle.setText(((TileTextAd)item).getSubTitle());
				}
				
				if(icon != null) {
					icon.setImageBitmap(((TileTextAd)item).getImage());
				}
			}
			break;
		case AdType.MEDIATION:
			view = buildMarkupView(context, (MarkupAd)item);
			break;
		case AdType.VIDEO:
			view = buildVideoView(context, (VideoAd)item, position);
			break;
		default:
			break;
		}

		// Caching ties this view to the position for later pause and resume lookups.
		mViewMap.put(position, view);
		return view;
	}

	private View buildImageView(Context context, final ImageAd ad) {

		ZenitLog.out(TAG, "build default image view");

		RelativeLayout root = new RelativeLayout(context);

		final ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageBitmap(ad.getImage());
		root.addView(image);

		// addView gave the image RelativeLayout's default layout params, so this cast only holds
		// after addView.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		image.setLayoutParams(params);

		return root;
	}

	private View buildVideoView(Context context, final VideoAd ad, final int position) {

		ZenitLog.out(TAG, "build default video view");

		final FrameLayout root = new FrameLayout(context);

		final VideoView videoView = new VideoView(context);
		// pauseVideoAd and resumeVideoAd find the player by this tag.
		videoView.setTag("video");
		
		// 1x1 until the video size is known, then resized in onPrepared
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		videoView.setLayoutParams(params);
		videoView.start();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)videoView.getLayoutParams();
				param.width = mediaPlayer.getVideoWidth();
				param.height = mediaPlayer.getVideoHeight();
				videoView.setLayoutParams(param);
			}
		});

		root.addView(videoView);

		initVideoPlayer(ad, videoView, root, position);
		
		return root;
	}

	/**
	 * The play event is sent here, when the player is set up. When playback ends, the complete
	 * event is sent and the preview image is laid over the video at the same size; tapping it
	 * opens the click URL.
	 */
	private void initVideoPlayer(final VideoAd ad, final VideoView videoView, final View view, final int position) {

		final Context context = videoView.getContext();

		Uri uri = Uri.parse(ad.getVideoUrl());
		videoView.setVideoURI(uri);		

		String videoStart = ad.getImpressions().get(AdState.VIDEO_PLAY);
		EventTracker.getInstance().track(videoStart);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {

				ZenitLog.out(TAG, "video onComplete");

				String videoComplete = ad.getImpressions().get(AdState.VIDEO_100);
				EventTracker.getInstance().track(videoComplete);

				ImageView image = new ImageView(context);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				image.setImageBitmap(ad.getPreviewImage());
				((ViewGroup)view).addView(image);

				FrameLayout.LayoutParams videoparams = (FrameLayout.LayoutParams)videoView.getLayoutParams();
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)image.getLayoutParams();
				params.height = videoparams.height;
				params.width = videoparams.width;	
				params.gravity = Gravity.CENTER_HORIZONTAL;
				image.setLayoutParams(params);

				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (ad.getClickUrl() == null) {
							return;
						}

						if (mListener != null) {
							mListener.onZenitAdClicked();
						}

						onAdHide(ad, position);

						String url = ad.getClickUrl();

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						view.getContext().startActivity(intent);
					}
				});
			}
		});			
	}

	/**
	 * The image has no placement rule, so it sits at the top left, with the title aligned to the
	 * top and the subtitle to the bottom.
	 */
	private View buildTileTextView(Context context, TileTextAd ad) {

		ZenitLog.out(TAG, "build default tiletext view");

		RelativeLayout root = new RelativeLayout(context);

		ImageView image = new ImageView(context);
		image.setImageBitmap(ad.getImage());
		root.addView(image);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		image.setLayoutParams(params);

		TextView title = new TextView(context);
		title.setText(ad.getTitle());
		root.addView(title);

		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		title.setLayoutParams(titleParams);  

		TextView subtitle = new TextView(context);
		subtitle.setText(ad.getSubTitle());
		root.addView(subtitle);

		RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams)subtitle.getLayoutParams();
		subtitleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		subtitle.setLayoutParams(subtitleParams);

		return root;
	}
	
	private View buildMarkupView(Context context, MarkupAd item) {
		
		ZenitLog.out(TAG, "buildMarkupView");
		
		RelativeLayout root = new RelativeLayout(context);
	
		WebView webview = new WebView(context);
		webview.setTag("webview");
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		root.setVerticalScrollBarEnabled(false);
		root.setHorizontalScrollBarEnabled(false);
		
		webSettings.setSupportZoom(false);
		
		// The web client gets the listener held at build time, so a listener set later does not
		// reach this view.
		webview.setWebViewClient(new AdViewWebClient(mListener));
		root.addView(webview);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)webview.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		webview.setLayoutParams(params);

		// The ad's HTML is loaded as UTF-8 text/html.
		webview.loadDataWithBaseURL("", item.getHtml(), "text/html", "UTF-8", null);
		return root;
	}

	/**
	 * Sends a view event once while the position is visible and its last event is not already a
	 * view; after a hide, a later view can be sent again.
	 */
	void onAdView(BaseAd item, int position) {

		if (item == null || !mVisibilityMap.get(position)) {
			return;
		}
		
		if (mEventsMap.get(position) != AdState.AD_VIEW) {

			String url = item.getImpressions().get(AdState.AD_VIEW);
			EventTracker.getInstance().track(url);
			mEventsMap.put(position, AdState.AD_VIEW);

			if(mListener != null) { 
				mListener.onZenitAdView();
			}
		}
	}

	void onAdHide(BaseAd item, int position) {

		if (item == null) {
			return;
		}
		
		// Only a shown or viewed ad sends a hide, so scrolling past hidden or never-shown ads
		// sends nothing again.
		if (mEventsMap.get(position) == AdState.AD_SHOW || mEventsMap.get(position) == AdState.AD_VIEW) {
			String url = item.getImpressions().get(AdState.AD_HIDE);
			EventTracker.getInstance().track(url);
			mEventsMap.put(position, AdState.AD_HIDE);

			if(mListener != null) { 
				mListener.onZenitAdHide();
			}

			if (item.getType() == AdType.VIDEO) {
				pauseVideoAd(position);
			}
		}
	}

	private void pauseVideoAd(int position) {
		final View adView = mViewMap.get(position);
		
		// Find the video in the view hierarchy and pause it
		if ( adView != null ) {
			final VideoView videoView = ((VideoView)adView.findViewWithTag("video"));		

			if ( videoView != null ) {
				if ( videoView.isPlaying() ) {
					videoView.pause();
				}
			}
		}
	}
	
	private void resumeVideoAd(int position) {
		final View adView = mViewMap.get(position);

		if ( adView != null ) {
			final VideoView videoView = ((VideoView)adView.findViewWithTag("video"));		

			if ( videoView != null ) {
				videoView.start();
			}
		}
	}

	/**
	 * Sends a show unless the position is already shown or viewed, so it fires after a load, after
	 * a hide, or when nothing was sent yet; video ads also resume playing.
	 */
	void onAdShow(BaseAd item, int position) {

		if (item == null) {
			return;
		}
		
		if (mEventsMap.get(position) != AdState.AD_VIEW && mEventsMap.get(position) != AdState.AD_SHOW) {
			
			String url = item.getImpressions().get(AdState.AD_SHOW);
			EventTracker.getInstance().track(url);
			mEventsMap.put(position, AdState.AD_SHOW);

			if(mListener != null) { 
				mListener.onZenitAdShow();
			}

			if (item.getType() == AdType.VIDEO) {
				resumeVideoAd(position);
			}
		}
	}

	void onAdLoaded(BaseAd item, int position) {

		if (item == null) {
			return;
		}
		String url = item.getImpressions().get(AdState.AD_LOAD);
		EventTracker.getInstance().track(url);
		// Setting the state to load means the next onAdShow fires, and onAdHide stays silent until
		// then.
		mEventsMap.put(position, AdState.AD_LOAD);
	}
}
