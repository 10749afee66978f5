/*
 * Image ad whose bitmap is fetched when the image URL is set; destroy recycles that bitmap, then
 * clears the inherited impressions.
 */
package com.zendevio.ad;

import android.graphics.Bitmap;

import com.zendevio.AdType;
import com.zendevio.Utils;

public class ImageAd extends BaseAd {

	private static final String TAG = ImageAd.class.getSimpleName();

	private String mClickUrl;
	private String mImageUrl;
	private Bitmap mImage;
	
	@Override
	public void destroy() {
		// mImage stays null until setImageUrl is called; a recycled bitmap can't be drawn, so
		// getImage is not for use after destroy.
		if (mImage != null) {
			mImage.recycle();
		}
		super.destroy();
	}
	
	public void setImageUrl(String url) {
		mImageUrl = url;
		// The fetch happens inside this call, on the caller's thread.
		mImage = Utils.downloadImage(mImageUrl);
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
		return AdType.IMAGE;
	}
	
}
