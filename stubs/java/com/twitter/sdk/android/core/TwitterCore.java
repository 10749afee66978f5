// Stand-in for the Twitter Kit core (Fabric; not served by any registry): holds the session manager. There is no
// Twitter sign-in here, so no session is active until a test sets one on the session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore INSTANCE = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
