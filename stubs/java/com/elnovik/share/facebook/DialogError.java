// Stand-in for the old Facebook Android SDK class that the app carried in its own package (not served by any registry).
package com.elnovik.share.facebook;

public class DialogError extends Throwable {

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
    }
}
