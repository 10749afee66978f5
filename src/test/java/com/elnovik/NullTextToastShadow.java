package com.elnovik;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's ShadowToast.makeText calls text.toString(), so Toast.makeText(context, null, duration) throws under
 * Robolectric only; on a device the toast takes the null text (WebViewActivity and WebViewFragment set it later).
 */
@Implements(Toast.class)
public class NullTextToastShadow extends ShadowToast {

    /**
     * Replaces a null text with "" before the shadow calls toString, so tests do not throw.
     */
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Only the shadowed toast sees "", and the app code is unchanged.
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
