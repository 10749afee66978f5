/*
 * Sends debug-level log lines with a common prefix added to each tag.
 */
package com.zendevio;

import android.util.Log;

public class ZenitLog {

	private final static String LOG_PREFIX = "debug.zenit.";
	
	public static void out(String tag, String mess) {		
		Log.d(LOG_PREFIX + tag, mess);		
	}

}
