// Stand-in for the Twitter Kit core (Fabric; not served by any registry): a failed Twitter request or sign-in.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
