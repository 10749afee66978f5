/*
 * A network interceptor that sends each request and logs each server or network error to
 * analytics. GET requests are retried on IOException, up to three attempts in total. POST goes
 * through once without logging, and other methods get one attempt. When every attempt fails, the
 * last IOException is wrapped in a new one.
 */
package com.elnovik.connection;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

class AutoRetryInterceptor implements Interceptor {
    private Context context ;
    public AutoRetryInterceptor() {
    }

    public AutoRetryInterceptor(Context context) {
        this.context = context ;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        int errorCount = 0 ;
        Request request = chain.request();

        // POST returns immediately, so its IOExceptions propagate unlogged and it is never
        // retried.
        if(request.method().equals("POST")) {
            return chain.proceed(request);
        }

        // only GET requests are retried, other methods get a single attempt
        boolean retry = request.method().equals("GET");
        Response response = null;
        IOException lastError = null;

        // && binds tighter than ||, so the first attempt always runs and further attempts happen
        // only for GET while errorCount is below 3. Failures at 0, 1 and 2 end the loop at 3.
        while (errorCount == 0 || retry && errorCount < 3) {
            try {
                LogUtils.LOGI("AUTO-RETRY" , "error "+errorCount+" "+request.url());
                response = chain.proceed(request);

                if(!response.isSuccessful()) {
                    AnalyticsManager.log("Server error", new EventParameter[]{EventParameter.from("code", response.code())});
                }

                // Any response ends the loop, including an HTTP error code; only a thrown
                // IOException leads to another try.
                return response ;
            } catch (IOException e) {
                lastError = e;
                String message = TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage();
                AnalyticsManager.log("Network error", new EventParameter[]{EventParameter.from("Exception",e.getClass().getCanonicalName()),
                        EventParameter.from("Message", message),
                        EventParameter.from("Is connected", NetworkUtil.isNetworkAvailable(context)),
                        EventParameter.from("Is wifi" , NetworkUtil.isUsingWifi(context))});
            } finally {
                errorCount++ ; // keep retrying for error count
            }
        }

        throw new IOException("Error from AutoRetryIntercept", lastError) ;
    }
}
