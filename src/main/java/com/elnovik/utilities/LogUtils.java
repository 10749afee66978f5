/*
 * Provides logging entry points named after the Android log levels; every method body is empty, so
 * calls compile but produce no output.
 */
package com.elnovik.utilities;

public class LogUtils {

	static public void LOGD(final String tag, String message) {
	}

	static public void LOGV(final String tag, String message) {
	}

	static public void LOGI(final String tag, String message) {
	}

	static public void LOGW(final String tag, String message) {
	}

	static public void LOGE(final String tag, String message) {
	}

	static public void LOGE(final String tag, String message, Exception ex) {
	}

}
