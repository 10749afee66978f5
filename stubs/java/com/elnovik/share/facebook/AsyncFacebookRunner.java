// Stand-in for the old Facebook Android SDK class that the app carried in its own package (not served by any registry):
// only the members FacebookShare uses (the constructor and the RequestListener callbacks).
package com.elnovik.share.facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public AsyncFacebookRunner(Facebook facebook) {
    }

    public static interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
