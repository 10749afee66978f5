/*
 * Fetches an ad response over HTTP and hands the parsed ads to a listener, and is meant to run as
 * a Runnable on a worker thread. run downloads the body with getServerResponse, passes it to
 * ServerResponseParser, and then calls the listener once with the result. Any failure to connect
 * or read yields a null body, and the parser turns that into a null AdList, so the listener must
 * accept null.
 */
package com.zendevio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class AdFetcher implements Runnable {
    private static final String TAG = AdFetcher.class.getSimpleName();

    /** Interface for callback invocation */
    public interface Listener {
        /**
         * Method {@code onComplete} is called when the request is complete, i.e. a response returned
         * from the server or due to an error.
         */
        void onComplete(AdList adList);
    }

    private String mAdRequestUrl;

    private Listener mListener;

    private static final String USER_AGENT = "User-Agent";

    private static final int TIMEOUT = 5000;

    /**
     * Both arguments are required; a null one fails here at construction rather than later on the
     * worker thread.
     */
    public AdFetcher(String adRequest, Listener listener) {
        if (adRequest == null || listener == null) {
            throw new IllegalArgumentException();
        }
        mAdRequestUrl = adRequest;
        mListener = listener;
    }

    public void run() {
        ZenitLog.out(TAG, "start fetch ad");
        String serverResponse = getServerResponse(mAdRequestUrl);

        ZenitLog.out(TAG, "serverResponse: " + serverResponse);
        ServerResponseParser parser = new ServerResponseParser();
        AdList adList = parser.parse(serverResponse);

        // Called on the thread running run, not on the caller's thread; adList is null when the
        // body was null, had no creatives, or could not be parsed at all.
        mListener.onComplete(adList);
    }

    /**
     * Returns the whole response body as a string, or null when the URL is malformed or any
     * IOException occurs; the same 5000 ms limit applies separately to connecting and to each
     * read.
     */
    public String getServerResponse(String url) {
        URL request;

        HttpURLConnection urlConnection = null;
        String result = null;

        try {

            request = new URL(url);
            urlConnection = (HttpURLConnection) request.openConnection();

            urlConnection.setRequestProperty(USER_AGENT, System.getProperty("http.agent"));
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);

            // getResponseCode sends the request; the code is only logged, and for codes of 400 and
            // above getInputStream below throws IOException, which leaves result null.
            int statusCode = urlConnection.getResponseCode();
            handleStatusCode(statusCode);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            if (in != null) {
                result = getStringFromStream(in);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including the exception ones.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    private void handleStatusCode(int statusCode) {
        switch (statusCode) {
            case 200:
                ZenitLog.out(TAG, "Status code 200: OK");
                break;
            case 400:
                ZenitLog.out(TAG, "Error 400: Bad Request – Your request is not complete or " +
                        "missing required parameters");
                break;
            case 401:
                ZenitLog.out(TAG, "Error 401: Unauthorized – Your API key is not correct");
                break;
            case 404:
                ZenitLog.out(TAG, "Error 404: Not Found – The specified object could not be found");
                break;
            case 405:
                ZenitLog.out(TAG, "Error 405: Method Not Allowed – You tried to access an object " +
                        "with an invalid method");
                break;
            case 500:
                ZenitLog.out(TAG, "Error 500: Internal Server Error – Something’s wrong on our end");
                break;
            case 503:
                ZenitLog.out(TAG, "Error 503: Service Unavailable – We’re temporarially offline for maintanance." +
                        " Please try again later");
                break;
            default:
                ZenitLog.out(TAG, "Status code " + statusCode);
                break;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes it; toString
     * decodes the bytes with the platform default charset.
     */
    private String getStringFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] bytes = new byte[1024];
        while (true) {
            int numberBytesRead = inputStream.read(bytes);

            if (numberBytesRead == -1) {
                break;
            }
            out.write(bytes, 0, numberBytesRead);
        }

        inputStream.close();
        return out.toString();
    }
}
