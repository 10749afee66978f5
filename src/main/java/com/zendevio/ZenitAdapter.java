/*
 * Wraps an existing list adapter and inserts ad items into the same content list it displays, so
 * ads appear as extra rows at a fixed spacing. loadAd builds a request URL asynchronously, and
 * fetchAd runs the download on a thread pool. The result is posted to the main thread, where each
 * ad is inserted into mData and its position is recorded in mAds. getView and getItemViewType
 * check mAds to send ad rows to StreamController and all other rows to the wrapped adapter, while
 * list scrolling also feeds StreamController.
 */
package com.zendevio;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zendevio.ad.BaseAd;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZenitAdapter extends BaseAdapter implements AdDetector {

	private static final String TAG = ZenitAdapter.class.getSimpleName();
	private Context mContext;	
	private ExecutorService mExecutor;	
	/**
	 * Replaced in the constructor by the caller's own list, not a copy, so inserted ads become
	 * part of that list and destroy() empties it.
	 */
	private List<Object> mData = new ArrayList<Object>();
	private AbsListView mView;
	/**
	 * Positions in mData that currently hold ads, kept sorted so that last() gives the latest
	 * insertion point for addItem.
	 */
	private TreeSet<Integer> mAds = new TreeSet<Integer>();
	/**
	 * Holds the step between ad positions, which is one more than the number of content rows
	 * between ads; the default 4 leaves three rows between them.
	 */
	private int mAdInterval = 4;
	private int mAdStartIndex = 1;	
	private BaseAdapter mOriginAdapter;
	private LayoutInflater mInflater;
	private StreamController mStreamController;
	private ZenitAdListener mAdListener;
	
	public ZenitAdapter(Context context, BaseAdapter adapter, AbsListView view, List content) {
		mContext = context;
		mOriginAdapter = adapter;
		mView = view;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		mData = content;		
		mStreamController = new StreamController();		
		mExecutor = Executors.newCachedThreadPool();
		// This replaces any scroll listener already on the list, and every scroll callback asks
		// StreamController to re-evaluate ad state.
		mView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mStreamController.updateAdState(view, mData, ZenitAdapter.this);					
			}
		});	
	}
	
	public void destroy() {
		ZenitLog.out(TAG, "Destroy");
		mExecutor.shutdown();
		mData.clear();
		mAds.clear();
		mView = null;
		mAdListener = null;
		mStreamController.destroy();		
	}
	
	public void setListener(ZenitAdListener listener) {
		mAdListener = listener;
		mStreamController.setListener(listener);		
	}
	
	public void setStartAdPosition(int startIndex) {
		// Accepted only inside the current content size, and other values are ignored; it takes
		// effect only if set before the first ad is inserted.
		if (startIndex >=0 && startIndex < mData.size()) {
			mAdStartIndex = startIndex;
		}
	}
	
	public void setAdInterval(int interval) {
		if (interval > 0) {
			// Example: setAdInterval(4) stores 5, so with the first ad at 1 the next ad lands at
			// 6, leaving positions 2 to 5 for four content rows.
			mAdInterval = interval + 1;
		}
	}
	
	public int getAdCount() {
		return mAds.size();
	}
		
	@Override
	public boolean isAd(int i) {
		return mAds.contains(i);
	}

	public void loadAd(String appId) {		
        ZenitLog.out(TAG, "load Ads with app key "+appId);
        // Asks for three creatives from page 1; only the builder's completion callback starts the
        // download.
        AdRequestParameters requestParams = new AdRequestParameters.Builder(appId).page(1).numberOfCreatives(3).testMode(false).build();
        AdRequestUrlBuilder urlBuilder= new AdRequestUrlBuilder(requestParams, new AdRequestUrlBuilder.Listener(){
        	public void onComplete(String requestUrl) {
        		fetchAd(requestUrl);	        		
        	};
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
	
	//Adapter proxy methods
	@Override
	public boolean hasStableIds() {
		return mOriginAdapter.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		// Ad rows report IGNORE_ITEM_VIEW_TYPE so the list does not hand their views back as
		// convertView for content rows.
		return isAd(position) ? IGNORE_ITEM_VIEW_TYPE : mOriginAdapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mOriginAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mOriginAdapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mOriginAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mOriginAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mOriginAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return mOriginAdapter.isEnabled(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return mOriginAdapter.getDropDownView(position, convertView, parent);
	}	

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {			
		View row = null;				
		if (!isAd(position)) {			
			// The position is passed unchanged, so the wrapped adapter is asked for positions
			// counted with ads included.
			row = mOriginAdapter.getView(position, convertView, parent);			
		} else {
			// Relies on mAds matching mData: a position listed in mAds must hold a BaseAd, or this
			// cast fails.
			final BaseAd item = (BaseAd) mData.get(position);
			row = mStreamController.getAdView(mInflater, parent, item, position);					
			mStreamController.onAdShow(item, position);
			row.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					mStreamController.adClicked(item, mContext, position);					
				}
			});
		}
		return row;
	}

	private void fetchAd(String url) {
		ZenitLog.out(TAG, "fetchAd");
		AdFetcher fetcher = new AdFetcher(url, new AdFetcher.Listener(){
			public void onComplete(final AdList ads) {
				// AdFetcher runs on the executor, so its result is moved to the main thread before
				// mData and the listener are touched.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						proceedAdStream(ads);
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
		// Ads are placed in the order received, and addItem drops any that would fall past the end
		// of the list; onZenitAdLoaded still fires afterwards.
		for (int i=0; i<ads.size(); i++) {			
			BaseAd baseAd = ads.get(i);
			addItem(baseAd);
		}
		if (mAdListener != null) {
			mAdListener.onZenitAdLoaded();
		}
	}
	
	private void addItem(final BaseAd item) {
		int nextIndex;
		if (!mAds.isEmpty()) {
			// Example: with 10 content rows, start 1 and step 5, ads go to 1 (size 11), 6 (size
			// 12) and 11 (size 13). An index equal to or past the size is skipped, so an ad is
			// never appended at the end.
			nextIndex = mAds.last() + mAdInterval;
		} else {
			nextIndex = mAdStartIndex;
		}
		if (nextIndex < mData.size()) {
			mData.add(nextIndex, item);
			mAds.add(nextIndex);
			ZenitLog.out(TAG, "add ad to position " + nextIndex);
			notifyDataSetChangedInUi();
			mStreamController.onAdLoaded(item, nextIndex);
		}
	}
	
	private void notifyDataSetChangedInUi() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {			
			@Override
			public void run() {
				notifyDataSetChanged();
				// Observers registered through this adapter are forwarded to the wrapped adapter,
				// so its notification is the one that reaches them.
				mOriginAdapter.notifyDataSetChanged();
			}
		});		 
	}
	
	public void setViewBinder(ViewBinder binder) {
		mStreamController.setViewBinder(binder);
	}
	
}
