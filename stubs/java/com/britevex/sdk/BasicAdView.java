// Stand-in for the Britevex native-ad SDK (only one file of it is in the project and no
// registry serves it): the view a creative is put into. prepareWithResourceIds inflates the app's layout into it; the
// title, description and advertiser views must be TextViews, the thumbnail and brand logo ImageViews.
package com.britevex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class BasicAdView extends FrameLayout {

    private int titleViewId;
    private int descriptionViewId;
    private int advertiserViewId;
    private int thumbnailViewId;
    private int brandLogoViewId;

    public BasicAdView(Context context) {
        super(context);
    }

    public BasicAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareWithResourceIds(int layoutResourceId, int titleViewId, int descriptionViewId,
                                       int advertiserViewId, int thumbnailViewId, int optoutId, int brandLogoViewId) {
        this.titleViewId = titleViewId;
        this.descriptionViewId = descriptionViewId;
        this.advertiserViewId = advertiserViewId;
        this.thumbnailViewId = thumbnailViewId;
        this.brandLogoViewId = brandLogoViewId;
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResourceId, this, true);
    }

    void showCreative(String title, String description, String advertiser, Drawable thumbnail) {
        ((TextView) findViewById(titleViewId)).setText(title);
        ((TextView) findViewById(descriptionViewId)).setText(description);
        ((TextView) findViewById(advertiserViewId)).setText(advertiser);
        ((ImageView) findViewById(thumbnailViewId)).setImageDrawable(thumbnail);
        findViewById(brandLogoViewId).setVisibility(View.GONE);
    }
}
