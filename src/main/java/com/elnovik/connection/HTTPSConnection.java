/*
 * Makes backend HTTP calls through an OkHttp client built per instance, with connect, read and
 * write timeouts taken from the server app config and an AutoRetryInterceptor added. GET and POST
 * run synchronously on the caller's thread through execute, which returns the body text only for a
 * 2xx status. The async GET hands back OkHttp's own Callback, and DELETE hands back OkHttp's own
 * Response.
 */
package com.elnovik.connection;

import android.content.Context;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.LogUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** HTTP calls to the backend. The synchronous calls give null on any failure (I/O error or a non-2xx answer). */
public class HTTPSConnection {
    private static final String TAG = HTTPSConnection.class.getSimpleName();
    private static final int DEFAULT_TIMEOUT_SECONDS = 15;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();

    public HTTPSConnection(Context context) {
        int timeout = ElnoVikApplication.getinstance().config.getAppConfig().getServerTimeoutSeconds();
        // A configured timeout of zero or less falls back to 15 seconds.
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_SECONDS;
        }
        client.setConnectTimeout(timeout, TimeUnit.SECONDS);
        client.setReadTimeout(timeout, TimeUnit.SECONDS);
        client.setWriteTimeout(timeout, TimeUnit.SECONDS);
        // Added as an application interceptor, so it wraps each whole call, including OkHttp's own
        // redirects and retries.
        client.interceptors().add(new AutoRetryInterceptor(context));
    }

    public String getDataFromServer(String url) {
        return execute(new Request.Builder().url(url).build());
    }

    /** The callback runs on OkHttp's thread. */
    public void getDataAsync(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /** POSTs jsonBody as JSON when given, else the form fields. */
    public String postDataToServer(String url, String jsonBody, Map<String, String> form) {
        RequestBody body;
        // jsonBody takes precedence; form is read only when jsonBody is null, and then it must not
        // be null.
        if (jsonBody != null) {
            body = RequestBody.create(JSON, jsonBody);
        } else {
            FormEncodingBuilder builder = new FormEncodingBuilder();
            for (Map.Entry<String, String> field : form.entrySet()) {
                builder.add(field.getKey(), field.getValue());
            }
            body = builder.build();
        }
        return execute(new Request.Builder().url(url).post(body).build());
    }

    /** @return the response (its body already closed), null on an I/O failure */
    public Response delete(String url, String jsonBody) {
        try {
            // The body is closed unread so the connection is freed; callers can still read the
            // status and headers.
            Response response = client.newCall(new Request.Builder().url(url).delete(RequestBody.create(JSON, jsonBody)).build()).execute();
            response.body().close();
            return response;
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "DELETE " + url + " failed", e);
            return null;
        }
    }

    private String execute(Request request) {
        try {
            Response response = client.newCall(request).execute();
            // The body is read before the status check; string() also closes it, so failed answers
            // release their connection too.
            String body = response.body().string();
            // A non-2xx answer is logged with its code and treated like an I/O failure.
            if (!response.isSuccessful()) {
                LogUtils.LOGE(TAG, request.method() + " " + request.urlString() + " answered " + response.code());
                return null;
            }
            return body;
        } catch (IOException e) {
            LogUtils.LOGE(TAG, request.method() + " " + request.urlString() + " failed", e);
            return null;
        }
    }
}
