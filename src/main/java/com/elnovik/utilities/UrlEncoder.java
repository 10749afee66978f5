/*
 * Percent-encodes a string with Uri.encode, then rewrites plus signs as %20 and dots as %2E.
 */
package com.elnovik.utilities;

import android.net.Uri;

public class UrlEncoder {
    public static String encode(String str) {
        return Uri.encode(str).
                replace("+", "%20").
                replace(".", "%2E");
    }
}
