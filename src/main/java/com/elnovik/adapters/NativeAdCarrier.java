/*
 * An otherwise empty View that carries a RealAdViewProvider inside a loaded ad view;
 * NativeAd.getProvider finds the first such carrier and uses it for rendering, priority and
 * analytics.
 */
package com.elnovik.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class NativeAdCarrier extends View {

    public NativeAdCarrier(Context context) {
        super(context);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdCarrier(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private RealAdViewProvider realAdProvider;

    public RealAdViewProvider getRealAdProvider() {
        return realAdProvider;
    }

    public void setRealAdProvider(RealAdViewProvider realAdProvider) {
        this.realAdProvider = realAdProvider;
    }

    /**
     * Third party advertisers implementations may vary
     */
    public interface RealAdViewProvider {
        /**
         * Called by NativeAdItem.getView to build the list row for the ad.
         */
        View getView(int position, View convertView, ViewGroup parent, int perspective);

        /**
         * Parsed as an int by NativeAd; null or non-numeric text leaves the priority unchanged.
         */
        String priorityString();

        String getProviderName();
    }
}
