// Stand-in for the Twitter Kit core (Fabric; not served by any registry): the active session, null until signed in.
// setActiveSession is the plain setter a test uses to sign in (null signs out).
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
