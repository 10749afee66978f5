package com.zendevio.ad;

public class MarkupAd extends BaseAd {

	private String mHtml;
	
	public void setHtml(String html) {
		mHtml = html;
	}
	
	public String getHtml() {
		return mHtml;
	}
	
	@Override
	public int getType() {
		return 1003;
	}
	
}
