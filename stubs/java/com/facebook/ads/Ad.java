// Stand-in for the Facebook Audience Network SDK (com.facebook.ads; not served by any registry, and not part of
// facebook-android-sdk 4.5.0): the common type of its ads.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
