/*
 * Sends a GET to one URL and logs either the status code or the failure, then always disconnects;
 * a null or empty URL is skipped.
 */
package com.zendevio;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fires one tracking beacon: a GET whose answer is ignored.
 */
class ImpressionTask implements Runnable {
    private static final String TAG = ImpressionTask.class.getSimpleName();

    private static final int TIMEOUT = 5000;

    private final String mUrl;

    ImpressionTask(String url) {
        mUrl = url;
    }

    public void run() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        HttpURLConnection connection = null;
        // Only IOException is caught, and a malformed URL counts as one. On the main thread
        // Android throws NetworkOnMainThreadException, which is not caught here.
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // getResponseCode is what actually sends the request. Each timeout is 5 seconds, so a
            // dead server can hold the thread for about 10.
            ZenitLog.out(TAG, "beacon " + mUrl + " -> " + connection.getResponseCode());
        } catch (IOException e) {
            ZenitLog.out(TAG, "beacon failed " + mUrl + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
