package com.zendevio;

/**
 * ZenitView ad listener
 */
public interface ZenitAdListener {

	/**
	 * Spot has been loaded
	 */
	public void onZenitAdLoaded();
	
	/**
	 * Spot was not loaded
	 */
	public void onZenitAdLoadFail();

	/**
	 * Spot was clicked on
	 */
	public void onZenitAdClicked();
	
	/**
	 * Spot was viewed by the user for at least one second
	 */
	public void onZenitAdView();
	
	/**
	 * Spot was presented to the user
	 */
	public void onZenitAdShow();
	
	/**
	 * Spot was removed from the view
	 */
	public void onZenitAdHide();
}
