// Stand-in for the Twitter Kit sign-in client (Fabric; not served by any registry). There is no Twitter sign-in here:
// authorize() reports failure and no session is started; a test signs in with
// TwitterCore.getInstance().getSessionManager().setActiveSession(..).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private static final String TAG = "TwitterAuthClient";

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // This fails at once and synchronously, whereas the real client starts a sign-in flow
        // first.
        callback.failure(new TwitterException("Twitter sign-in is not available"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Authorize not in progress, ignoring result of request " + requestCode);
    }
}
