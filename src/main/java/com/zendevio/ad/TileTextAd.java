/*
 * Tile text ad holding a title, subtitle, image and click URL; setting the image URL fetches the
 * bitmap at once, and destroy recycles it before clearing the inherited impressions.
 */
package com.zendevio.ad;

import android.graphics.Bitmap;

import com.zendevio.AdType;
import com.zendevio.Utils;

public class TileTextAd extends BaseAd {
	
	private static final String TAG = TileTextAd.class.getSimpleName();
	
	private String mTitle;
	private String mSubTitle;
	private String mImageUrl;
	private Bitmap mImage;
	private String mClickUrl;
	
	@Override
	public void destroy() {
		// Null when setImageUrl was never called, so destroy works on ads without an image.
		if (mImage != null) {
			mImage.recycle();
		}
		super.destroy();
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setSubTitle(String subtitle) {
		mSubTitle = subtitle;
	}
	
	public String getSubTitle() {
		return mSubTitle;
	}
	
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
		// The fetch runs inside this setter, on the caller's thread, so callers get the bitmap as
		// soon as it returns.
		mImage = Utils.downloadImage(imageUrl);
	}
	
	public Bitmap getImage() {
		return mImage;
	}
	
	public void setClickUrl(String clickUrl) {
		mClickUrl = clickUrl;
	}
	
	@Override
	public String getClickUrl() {
		return mClickUrl;
	}

	@Override
	public int getType() {
		return AdType.TILETEXT;
	}
	

}
