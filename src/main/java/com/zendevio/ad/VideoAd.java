/*
 * Video ad in which the video URL is only stored, while setting the preview URL fetches the
 * preview bitmap at once; destroy recycles that bitmap, then clears impressions.
 */
package com.zendevio.ad;

import android.graphics.Bitmap;

import com.zendevio.AdType;
import com.zendevio.Utils;

public class VideoAd extends BaseAd {

	private String mVideoUrl;
	private String mPreviewUrl;
	private Bitmap mPreviewImage;
	private String mClickUrl;
	
	@Override
	public void destroy() {
		// The preview stays null until setPreviewUrl is called.
		if (mPreviewImage != null) {
			mPreviewImage.recycle();
		}
		super.destroy();
	}
	
	public void setVideoUrl(String videoUrl) {
		mVideoUrl = videoUrl;
	}
	
	public String getVideoUrl() {
		return mVideoUrl;
	}
	
	public void setPreviewUrl(String previewUrl) {
		mPreviewUrl = previewUrl;
		// Each call fetches a fresh preview on the caller's thread and replaces mPreviewImage.
		mPreviewImage = Utils.downloadImage(mPreviewUrl);
	}
	
	public Bitmap getPreviewImage() {
		return mPreviewImage;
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
		return AdType.VIDEO;
	}
	


}
