/*
 * Shows a single ad inside a RelativeLayout. loadAd requests one creative and builds the URL
 * asynchronously; the download runs on a thread pool and its result is posted to the main thread.
 * There, proceedAdStream swaps in the new ad and a new ViewController. buildAdView then picks a
 * builder by ad type (image, tile text, video or HTML markup), and each builder uses the layout
 * from a ViewBinder set for that type or else views created in code. Scroll changes in the view
 * tree and each finished build ask the controller to update ad state, and a click opens the ad's
 * click URL.
 */
package com.zendevio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zendevio.ad.BaseAd;
import com.zendevio.ad.ImageAd;
import com.zendevio.ad.MarkupAd;
import com.zendevio.ad.TileTextAd;
import com.zendevio.ad.VideoAd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZenitView extends RelativeLayout implements View.OnClickListener {
	
	private static final String TAG = ZenitView.class.getSimpleName();	
	private ExecutorService mExecutor;
	/**
	 * The single ad on display; null before the first load and after destroy().
	 */
	private volatile BaseAd mAd;
	private ZenitAdListener mAdListener;
	private Context mContext;
	/**
	 * Main-thread handler for fetch results and view builds; destroy() clears its queue so pending
	 * builds do not run afterwards.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Optional per-type layouts; a type without a binder gets views built in code instead.
	 */
	private ViewBinder mImageViewBinder;
	private ViewBinder mTileTextViewBinder;
	private ViewBinder mVideoViewBinder;
	private ViewBinder mMediationViewBinder;
	private LayoutInflater mInflater;
	private ViewController mViewController;
	
	public ZenitView(Context context) {
		super(context);	
		init(context);
	}
	
	public ZenitView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		init(context);
	}
	
	public ZenitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init(context);
	}		

	public void destroy() {
		ZenitLog.out(TAG, "Destroy");
		// Once the executor is shut down, the check in fetchAd discards any fetch result still in
		// flight.
		mExecutor.shutdown();
		removeAllViews();
		mAdListener = null;
		if (mViewController != null) {
			mViewController.destroy();
		}
		mViewController = null;
		mHandler.removeCallbacksAndMessages(null);
		if (mAd != null) {
			mAd.destroy();
			mAd = null;
		}
	}
	
	public void setViewSize(AdSize adSize) {
		int width = adSize.getWidth();
		int height = adSize.getHeight();
		// Example: 320 by 50 dp on a screen of density 2.0 becomes 640 by 100 pixels, with
		// fractions truncated by the int cast.
		setViewSize(convertDpToPixel(width), convertDpToPixel(height));
	}
	
	private int convertDpToPixel(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.
				COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
	}
	
	public void setViewSize(int width, int height) {
		ZenitLog.out(TAG, "set view size");
		ViewGroup.LayoutParams params = getLayoutParams();
		// Layout params exist only after the view has been inflated with them or added to a
		// parent; before that this call does nothing.
		if (params != null) {
			params.width = width;
			params.height = height;
			setLayoutParams(params);
		}
	}
	
	private void init(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mInflater == null) {
			// Leaving this null makes the binder-based builders log an error instead of inflating.
			ZenitLog.out(TAG, "Error: LayoutInflater is null");
		}
		mExecutor = Executors.newCachedThreadPool();
		// Any scroll in the window's view tree, not only inside this view, asks the current
		// controller to re-evaluate ad state.
		getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {			
			@Override
			public void onScrollChanged() {
				if (mViewController != null) {
					mViewController.updateAdState(ZenitView.this);	
				}				
			}
		});
	}		
	
	public void setListener(ZenitAdListener listener) {
		ZenitLog.out(TAG, "set listener " + listener);
		mAdListener = listener;		
	}
	
	public void loadAd(String appKey) {
		ZenitLog.out(TAG, "loadAd with appkey "+appKey);
		// One creative only, since proceedAdStream shows just the first ad item.
		AdRequestParameters requestParams = new AdRequestParameters.Builder(appKey)
		.page(1).numberOfCreatives(1).testMode(false).build();
        AdRequestUrlBuilder urlBuilder= new AdRequestUrlBuilder(requestParams, new AdRequestUrlBuilder.Listener(){
        	public void onComplete(String requestUrl) {
        		fetchAd(requestUrl);	        		
        	}
        });
        urlBuilder.getAdUrl(mContext);			
	}
	
	
	public void loadAdWithCustomRequest(AdRequestParameters adRequestParams) {
		ZenitLog.out(TAG, "load Ads with custom ad request");
        AdRequestUrlBuilder urlBuilder= new AdRequestUrlBuilder(adRequestParams, new AdRequestUrlBuilder.Listener(){
        	public void onComplete(String requestUrl) {
        		fetchAd(requestUrl);	        		
        	};
        });
        urlBuilder.getAdUrl(mContext);			
	}
	
	public void setViewBinder(int type, ViewBinder binder) {
		ZenitLog.out(TAG, "setViewBinder");
		// Types outside the four handled constants are ignored; a binder takes effect at the next
		// build or invalidate().
		switch(type) {
			case AdType.IMAGE : {
				mImageViewBinder = binder;				
				break;
			}
			case AdType.TILETEXT : {
				mTileTextViewBinder = binder;				
				break;
			}
			case AdType.VIDEO : {
				mVideoViewBinder = binder;				
				break;
			}
			case AdType.MEDIATION : {
				mMediationViewBinder = binder;				
				break;
			}			
		}
	}
		
	private void fetchAd(String url) {
		ZenitLog.out(TAG, "fetchAd");
		AdFetcher fetcher = new AdFetcher(url, new AdFetcher.Listener(){
			public void onComplete(final AdList ads) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Drops results that arrive after destroy() has shut the executor down.
						if (!mExecutor.isShutdown()) {
							proceedAdStream(ads);
						}
					}
				});
			};
		});
		mExecutor.submit(fetcher);				
	}
	
	private void proceedAdStream(AdList ads) {
		if (ads == null) {
			//fail to load			
			if (mAdListener != null) {
				mAdListener.onZenitAdLoadFail();
			}
			return;
		}
		// The previous ad's views, controller and resources are released before the new ad
		// replaces it.
		if (mAd != null) {
			removeAllViews();
			mViewController.destroy();
			mAd.destroy();
		}
		mAd = ads.getAdItems().get(0);
		// The listener's current value is handed over now, so a later setListener call does not
		// reach this controller.
		mViewController = new ViewController(mAd, mAdListener, this);
		postBuildAdView();
	}	
	
	private void postBuildAdView() {
		// Posted rather than run inline, so the build waits until the current main-thread message
		// finishes.
		mHandler.post(new Runnable(){			
			@Override
			public void run() {
				buildAdView();
				// The controller is told of the load and asked for ad state only after the views
				// have been added.
				mViewController.onAdLoaded();
				mViewController.updateAdState(ZenitView.this);
			}			
		});
	}
	
	private void buildAdView() {
		// An ad whose type matches none of the four constants gets no views.
		switch(mAd.getType()) {
		case AdType.IMAGE : {
			buildImageView((ImageAd) mAd);
			break;
		}
		case AdType.TILETEXT : {
			buildTileTextView((TileTextAd) mAd);
			break;
		}
		case AdType.VIDEO : {
			buildVideoView((VideoAd) mAd);
			break;
		}
		case AdType.MEDIATION : {
			buildMediationView((MarkupAd) mAd);
			break;
		}			
	}
}	

	private void buildImageView(ImageAd imageAd) {
		ZenitLog.out(TAG, "build image view");
		if (mImageViewBinder != null) {
			if (mInflater != null) {
				inflateImage(mInflater, imageAd);
			} else {
				ZenitLog.out(TAG, "Can't init view: LayoutInflater is null");
			}	
		} else {
			// Without a binder, an image filling this view is built in code.
			ImageView image = new ImageView(mContext);
			image.setImageBitmap(imageAd.getImage());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(image);
			// The cast works because addView has just generated RelativeLayout params for the
			// child; before addView, getLayoutParams would return null.
			LayoutParams params = (LayoutParams) image.getLayoutParams();
			params.height = LayoutParams.MATCH_PARENT;
			params.width = LayoutParams.MATCH_PARENT;
			image.setLayoutParams(params);
		}
		setOnClickListener(this);
	}
	
	private void buildTileTextView(TileTextAd tileTextAd) {
		ZenitLog.out(TAG, "build tiletext view");
		if (mTileTextViewBinder != null) {
			if (mInflater != null) {
				inflateTileText(mInflater, tileTextAd);
			} else {
				ZenitLog.out(TAG, "Can't init view: LayoutInflater is null");
			}	
		} else {
			ImageView image = new ImageView(mContext);
			image.setImageBitmap(tileTextAd.getImage());						
			addView(image);
			LayoutParams params = (LayoutParams) image.getLayoutParams();
			params.height = LayoutParams.WRAP_CONTENT;
			params.width = LayoutParams.WRAP_CONTENT;
			image.setLayoutParams(params);
			TextView title = new TextView(mContext);
			title.setText(tileTextAd.getTitle());
			addView(title);
			LayoutParams titleParams = (LayoutParams) title.getLayoutParams();
			// The title is pinned to the top and the subtitle to the bottom, while the image keeps
			// its own size at the top-left.
			titleParams.addRule(ALIGN_PARENT_TOP);		
			title.setLayoutParams(titleParams);
			TextView subtitle = new TextView(mContext);
			subtitle.setText(tileTextAd.getSubTitle());
			addView(subtitle);
			LayoutParams subtitleParams = (LayoutParams) subtitle.getLayoutParams();
			subtitleParams.addRule(ALIGN_PARENT_BOTTOM);		
			subtitle.setLayoutParams(subtitleParams);	
		}	
		setOnClickListener(this);
	}	

	
	@Override
	public void invalidate() {
		// Besides the normal redraw, this re-inflates the current ad from its binder when one is
		// set for its type, discarding the existing children. Views built in code without a binder
		// are left as they are.
		super.invalidate();
		ZenitLog.out(TAG, "invalidate()");
		if (mAd == null) {
			ZenitLog.out(TAG, "Can't invalidate: no ads");
		} else {
			switch (mAd.getType()) {
			case AdType.IMAGE : {
				if (mImageViewBinder != null) {
					removeAllViews();
					inflateImage(mInflater, (ImageAd) mAd);
				}				
				break;
			}
			case AdType.TILETEXT : {
				if (mTileTextViewBinder != null) {
					removeAllViews();
					inflateTileText(mInflater, (TileTextAd) mAd);	
				}				
				break;
			}
			case AdType.VIDEO : {
				if (mVideoViewBinder != null) {
					removeAllViews();
					inflateVideo(mInflater, (VideoAd) mAd);	
				}				
				break;
			}
			case AdType.MEDIATION : {
				if (mMediationViewBinder != null) {
					removeAllViews();
					inflateMediation(mInflater, (MarkupAd) mAd);	
				}				
				break;
			}
			}
		}	
	}

	private void inflateMediation(LayoutInflater inflater, MarkupAd markupAd) {
		// Inflated straight into this view, so the id lookup below searches the binder layout just
		// added.
		inflater.inflate(mMediationViewBinder.getLayout(), this, true);
		WebView webview = (WebView)findViewById(mMediationViewBinder.getWebViewId());
		if (webview != null) {			
			// Tagged so that initWebView, which looks the view up by tag, finds it whatever its
			// id.
			webview.setTag("webview");
			initWebView(markupAd);
		} else {
			ZenitLog.out(TAG, "Error: WebView not found in ViewBinder layout");
		}
	}
	
	private void inflateVideo(LayoutInflater inflater, VideoAd videoAd) {
		inflater.inflate(mVideoViewBinder.getLayout(), this, true);
		VideoView video = (VideoView)findViewById(mVideoViewBinder.getVideoId());
		if (video != null) {			
			video.setTag("video");
			initVideoPlayer(videoAd);
		} else {
			ZenitLog.out(TAG, "Error: VideoView not found in ViewBinder layout");
		}
		
	}
	
	private void inflateTileText(LayoutInflater inflater,
			TileTextAd tileTextAd) {
		
		inflater.inflate(mTileTextViewBinder.getLayout(), this, true);
		// A missing id is only logged, and the remaining views are still filled.
		ImageView icon = (ImageView)findViewById(mTileTextViewBinder.getImageId());
		if (icon != null) {			
			icon.setImageBitmap(tileTextAd.getImage());
		} else {
			ZenitLog.out(TAG, "Error: ImageView not found in ViewBinder layout");
		}
		TextView label = (TextView)findViewById(mTileTextViewBinder.getTitleId());
		if (label != null) {			
			label.setText(tileTextAd.getTitle());
		} else {
			ZenitLog.out(TAG, "Error: TextView for title not found in ViewBinder layout");
		}
		TextView subTitle = (TextView)findViewById(mTileTextViewBinder.getSubTitleId());		
		if (subTitle != null) {			
			subTitle.setText(tileTextAd.getSubTitle());	
		} else {
			ZenitLog.out(TAG, "Error: TextView for subtitle not found in ViewBinder layout");
		}		
	}

	
	private void inflateImage(LayoutInflater inflater, ImageAd imageAd) {
		inflater.inflate(mImageViewBinder.getLayout(), this, true);
		ImageView icon = (ImageView)findViewById(mImageViewBinder.getImageId());
		if (icon != null) {			
			icon.setImageBitmap(imageAd.getImage());
		} else {
			ZenitLog.out(TAG, "Error: ImageView not found in ViewBinder layout");
		}
	}
	

	private void buildVideoView(final VideoAd videoAd) {
		ZenitLog.out(TAG, "build video view");
		if (mVideoViewBinder != null) {
			if (mInflater != null) {
				inflateVideo(mInflater, videoAd);
			} else {
				ZenitLog.out(TAG, "Can't init view: LayoutInflater is null");
			}
		} else {
			final VideoView videoView = new VideoView(mContext);
			videoView.setTag("video");
			addView(videoView);
			LayoutParams params = (LayoutParams) videoView.getLayoutParams();
			// Kept at 1 by 1 pixel until the player is prepared, then expanded to fill this view.
			params.height = 1;
			params.width = 1;
			params.addRule(CENTER_IN_PARENT);
			videoView.setLayoutParams(params);
			initVideoPlayer(videoAd);
		}
	}
	
	private void initVideoPlayer(final VideoAd videoAd) {
		ZenitLog.out(TAG, "initVideoPlayer");
		if (videoAd != null) {
			// Found by tag, so the tag set by inflateVideo or buildVideoView must be in place
			// before this runs.
			final VideoView videoView = (VideoView)findViewWithTag("video"); 		
			Uri uri = Uri.parse(videoAd.getVideoUrl());
			videoView.setVideoURI(uri);					
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					LayoutParams params =(LayoutParams) videoView.getLayoutParams();
					params.height = LayoutParams.MATCH_PARENT;
					params.width = LayoutParams.MATCH_PARENT;
					params.addRule(CENTER_IN_PARENT);
					videoView.setLayoutParams(params);
				}
				
			});			
			// Playback starts at once, and the play event is reported right after start(), not
			// when preparation finishes.
			videoView.start(); 
			String videoStart = videoAd.getImpressions().get(AdState.VIDEO_PLAY);
			mViewController.onVideoEvent(videoStart);
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// On completion the end event is reported, and a clickable preview image is
					// laid over the video using the same layout params object.
					String videoComplete = videoAd.getImpressions().get(AdState.VIDEO_100);
					mViewController.onVideoEvent(videoComplete);
					ImageView image = new ImageView(mContext);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setImageBitmap(videoAd.getPreviewImage());
					addView(image);
					LayoutParams videoParams = (LayoutParams) videoView.getLayoutParams();
					image.setLayoutParams(videoParams);
					image.setOnClickListener(ZenitView.this);
				}
				
			});								
		}
	}

	private void buildMediationView(MarkupAd markupAd) {
		ZenitLog.out(TAG, "build mediation view");
		if (mMediationViewBinder != null) {
			if (mInflater != null) {
				inflateMediation(mInflater, markupAd);
			} else {
				ZenitLog.out(TAG, "Can't init view: LayoutInflater is null");
			}		
		} else {
			WebView webview = new WebView(mContext);
			addView(webview);
			webview.setTag("webview");
			LayoutParams params = (LayoutParams) webview.getLayoutParams();
			params.height = LayoutParams.MATCH_PARENT;
			params.width = LayoutParams.MATCH_PARENT;
			webview.setLayoutParams(params);
			initWebView(markupAd);		
		}		
	}	
	
	private void initWebView(MarkupAd markupAd) {
		ZenitLog.out(TAG, "initWebView");
		final WebView webview = (WebView) findViewWithTag("webview");
		if (webview != null) {
			WebSettings webSettings = webview.getSettings();
			webSettings.setJavaScriptEnabled(true);		
			webSettings.setPluginState(WebSettings.PluginState.ON);		
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			webSettings.setSupportZoom(false);
			// The web client gets the listener held at build time, and the markup is loaded as
			// HTML with an empty base URL.
			webview.setWebViewClient(new AdViewWebClient(mAdListener));
			webview.loadDataWithBaseURL("", markupAd.getHtml(), "text/html", "UTF-8", null);
		}				
	}

	@Override
	public void onClick(View v) {
		// Does nothing without an ad or a click URL; otherwise it opens the URL with an
		// ACTION_VIEW intent and then notifies the listener.
		if (mAd != null && mAd.getClickUrl() != null) {
			String url = mAd.getClickUrl();
			Intent intent = new Intent(
					Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(intent);
			if (mAdListener != null) {				
				mAdListener.onZenitAdClicked();
			}
		}
	}
		
}
