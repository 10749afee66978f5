package com.elnovik.social;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.utilities.LogUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Signs in to Facebook (Facebook SDK) and Twitter (Twitter Kit). Login results arrive through the networks'
 * onActivityResult, which the fragments and activities forward.
 */
public class SocialManager {
    /**
     * Only the top listener receives login and logout events; with no listener, events are
     * dropped.
     */
    private static final String TAG = "SocialManager";

    private static SocialManager instance;

    // setSocialListener(listener) puts a listener on top, setSocialListener(null) takes the top one off again,
    // so a dialog clearing its listener gives the events back to the screen below it.
    private final LinkedList<SocialListener> mListeners = new LinkedList<>();
    private final SocialNetwork mFacebook;
    private final SocialNetwork mTwitter;

    public interface SocialListener {
        void onLoggedIn(SocialNetwork network);

        void onLoggedOut(SocialNetwork network);
    }

    /**
     * The SDK is initialized before the networks are built, because FacebookNetwork registers with
     * LoginManager in its constructor.
     */
    private SocialManager() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(ElnoVikApplication.getinstance());
        }
        mFacebook = new FacebookNetwork();
        mTwitter = new TwitterNetwork();
    }

    /**
     * Synchronized so that concurrent first calls build one instance, and the Facebook callback
     * and profile tracker are registered once.
     */
    public static synchronized SocialManager getInstance() {
        if (instance == null) {
            instance = new SocialManager();
        }
        return instance;
    }

    /**
     * Null pops the top listener, and popping an empty stack does nothing. A listener that is
     * already on the stack is moved to the top rather than added twice.
     */
    public void setSocialListener(SocialListener listener) {
        if (listener == null) {
            mListeners.pollLast();
        } else {
            mListeners.remove(listener);
            mListeners.add(listener);
        }
    }

    private void notifyLoggedIn(SocialNetwork network) {
        if (!mListeners.isEmpty()) {
            mListeners.getLast().onLoggedIn(network);
        }
    }

    private void notifyLoggedOut(SocialNetwork network) {
        if (!mListeners.isEmpty()) {
            mListeners.getLast().onLoggedOut(network);
        }
    }

    public boolean isFacebookLoggedIn() {
        return mFacebook.isLoggedIn();
    }

    public boolean isTwitterLoggedIn() {
        return mTwitter.isLoggedIn();
    }

    public SocialNetwork getFacebookSocial() {
        return mFacebook;
    }

    public SocialNetwork getTwitterSocial() {
        return mTwitter;
    }

    /**
     * Counts as logged in only once both the access token and the profile exist, so login can be
     * reported from two places.
     */
    private class FacebookNetwork extends SocialNetwork {
        private final CallbackManager mCallbackManager = CallbackManager.Factory.create();

        FacebookNetwork() {
            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    // The profile may not be loaded yet when the token arrives. In that case the
                    // ProfileTracker below reports the login.
                    if (isLoggedIn()) {
                        notifyLoggedIn(FacebookNetwork.this);
                    }
                }

                @Override
                public void onCancel() {
                    LogUtils.LOGI(TAG, "Facebook login cancelled");
                }

                @Override
                public void onError(FacebookException e) {
                    LogUtils.LOGE(TAG, "Facebook login failed: " + e.getMessage());
                }
            });
            // the profile (needed for the avatar) arrives after the access token
            new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    // A null old profile means this is the first profile after sign-in. Later
                    // profile updates for a signed-in user are not reported again.
                    if (oldProfile == null && isLoggedIn()) {
                        notifyLoggedIn(FacebookNetwork.this);
                    }
                }
            };
        }

        @Override
        public boolean isLoggedIn() {
            return AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null;
        }

        @Override
        public void login(Fragment fragment) {
            // without an application id (meta-data com.facebook.sdk.ApplicationId) the SDK can't sign in
            if (FacebookSdk.getApplicationId() == null) {
                LogUtils.LOGE(TAG, "Facebook login needs a Facebook application id");
                return;
            }
            // Only the public_profile read permission is requested.
            LoginManager.getInstance().logInWithReadPermissions(fragment, Collections.singletonList("public_profile"));
        }

        @Override
        public void logout() {
            LoginManager.getInstance().logOut();
            // Listeners are notified even if no one was logged in.
            notifyLoggedOut(this);
        }

        @Override
        public String getAccessToken() {
            AccessToken token = AccessToken.getCurrentAccessToken();
            return token == null ? "" : token.getToken();
        }

        @Override
        public String getAccessSecret() {
            // Facebook has no token secret, so this is always empty.
            return "";
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Without this forwarding the login callback registered above never fires.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class TwitterNetwork extends SocialNetwork {
        private final TwitterAuthClient mAuthClient = new TwitterAuthClient();

        private TwitterSession session() {
            return TwitterCore.getInstance().getSessionManager().getActiveSession();
        }

        @Override
        public boolean isLoggedIn() {
            return session() != null;
        }

        @Override
        public void login(Fragment fragment) {
            // Needs an attached fragment, because the activity starts the authorization.
            mAuthClient.authorize(fragment.getActivity(), new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> result) {
                    notifyLoggedIn(TwitterNetwork.this);
                }

                @Override
                public void failure(TwitterException e) {
                    LogUtils.LOGE(TAG, "Twitter login failed: " + e.getMessage());
                }
            });
        }

        @Override
        public void logout() {
            // Clearing the active session is what isLoggedIn checks.
            TwitterCore.getInstance().getSessionManager().setActiveSession(null);
            notifyLoggedOut(this);
        }

        @Override
        public String getAccessToken() {
            // Returns an empty string, not null, when there is no session.
            return isLoggedIn() ? session().getAuthToken().token : "";
        }

        @Override
        public String getAccessSecret() {
            return isLoggedIn() ? session().getAuthToken().secret : "";
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
