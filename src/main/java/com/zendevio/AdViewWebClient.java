/*
 * WebViewClient for markup ads: each link the WebView would navigate to is handed to an external
 * ACTION_VIEW activity instead.
 */
package com.zendevio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens links clicked inside a markup (HTML) ad in the browser.
 */
class AdViewWebClient extends WebViewClient {
    private static final String TAG = AdViewWebClient.class.getSimpleName();

    private final ZenitAdListener mListener;

    AdViewWebClient(ZenitAdListener listener) {
        mListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ZenitLog.out(TAG, "markup ad click: " + url);
        // The new-task flag is needed because the WebView's context may not be an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
            // The click is reported only after an activity was actually started.
            if (mListener != null) {
                mListener.onZenitAdClicked();
            }
        } catch (ActivityNotFoundException e) {
            // no installed app opens this link
        }
        // Returns true even when no app opened the link, so the ad's WebView never navigates
        // itself.
        return true;
    }
}
