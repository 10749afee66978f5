// Stand-in for the old Facebook Android SDK class that the app carried in its own package (not served by any registry):
// only the members FacebookShare calls. There is no Facebook sign-in service here, so authorizing and dialogs report an
// error and a session is valid only while a stored access token was set.
package com.elnovik.share.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

    private String mAccessToken;

    public Facebook(String appId) {
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        listener.onError(new DialogError("Facebook sign-in is not available", -1, null));
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // authorize() never starts an activity, so no result can belong to it
    }

    public String request(String graphPath, Bundle parameters)
            throws FileNotFoundException, MalformedURLException, IOException {
        throw new IOException("Facebook Graph API is not reachable: " + graphPath);
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onError(new DialogError("Facebook dialogs are not available", -1, action));
    }

    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
