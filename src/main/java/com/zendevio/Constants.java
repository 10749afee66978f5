/*
 * SDK-wide settings; DEVELOP_MODE can be changed at runtime and, when true, switches ad requests
 * to the staging host.
 */
package com.zendevio;

public class Constants {

    public static boolean DEVELOP_MODE = false;

    public static final String SDK_VERSION = "1.3.2";
    public static final String VIDEO_TAG = "video";
    public static final String WEBVIEW_TAG = "webview";
}
