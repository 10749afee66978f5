/*
 * Holds the resource ids of a layout that a caller supplies for tile text ads. Builder takes the
 * layout id in its constructor, and each child id is optional, staying 0 unless set. build copies
 * the values into a ViewBinder that has no setters. StreamController inflates the layout and looks
 * up the image, title and subtitle ids when it builds a tile text ad.
 */
package com.zendevio;

/**
 * A class that describes how the {@link ZenitView}
 * elements are bound to ad data.
 */
public class ViewBinder {

	private int mLayoutId;
	private int mImageId;
	private int mTitleId;
	private int mSubtitleId;
	private int mVideoViewId;
	private int mWebViewId;

	private ViewBinder(Builder builder) {
		mLayoutId = builder.mLayoutId;
		mImageId = builder.mImageId;
		mTitleId = builder.mTitleId;
		mSubtitleId = builder.mSubtitleId;
		mVideoViewId = builder.mVideoViewId;
		mWebViewId = builder.mWebViewId;
	}

	int getLayout() { return mLayoutId; }

	int getImageId() { return mImageId; }

	int getTitleId() { return mTitleId; }

	int getSubTitleId() { return mSubtitleId; }
	
	int getVideoId() { return mVideoViewId; }
	
	int getWebViewId() { return mWebViewId; }

	public static class Builder {

		private int mLayoutId;
		private int mImageId;
		private int mTitleId;
		private int mSubtitleId;
		private int mVideoViewId;
		private int mWebViewId;

		/**
		 * The layout id is the only required value.
		 */
		public Builder(int layoutId) {
			mLayoutId = layoutId;
		}

		public Builder iconId(int id) {
			mImageId = id; return this;
		}

		public Builder titleId(int id) {
			mTitleId = id; return this;
		}

		public Builder subtitleId(int id) {
			mSubtitleId = id; return this;
		}
		
		public Builder videoId(int id){
			mVideoViewId = id; return this;
		}
		
		public Builder webviewId(int id){
			mWebViewId = id; return this;
		}

		public ViewBinder build() {
			return new ViewBinder(this); 
		}
	}
}
