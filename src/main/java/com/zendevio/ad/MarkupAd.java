/*
 * Ad carrying raw HTML markup, reported under the MEDIATION ad type.
 */
package com.zendevio.ad;

import com.zendevio.AdType;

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
		return AdType.MEDIATION;
	}
	
}
