/*
 * Caches typefaces loaded from app assets, keyed by asset path, in one static map shared by all
 * callers.
 */
package com.elnovik.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TypefaceProvider {
    private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private static final String TAG = "TypefaceProvider";

    public static Typeface getTypeFace(Context context, String asset) {
        Typeface typeface = typefaces.get(asset);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
            } catch (Exception e) {
                Log.e(TAG, "Could not load typeface: " + e.getMessage());
            }
            // A failed load stores null, and because a null lookup triggers a reload, later calls
            // try again.
            typefaces.put(asset, typeface);
        }
        return typeface;
    }
}
