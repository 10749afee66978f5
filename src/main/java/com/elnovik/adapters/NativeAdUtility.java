/*
 * Shows a star rating in a native ad view by setting each ImageView in its stars_container to a
 * full, half or empty star image; views without that container are left alone.
 */
package com.elnovik.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elnovik.R;

public class NativeAdUtility {

	public static void setStarsCount(View nativeAdView, double starsCount) {
		LinearLayout starsContainer = (LinearLayout) nativeAdView.findViewById(R.id.stars_container);

		if (starsContainer == null) {
			// no stars container found
			return;
		}

		// The cast truncates, so 3.5 with five stars gives three full stars, a half star at index
		// 3 and an empty one at index 4; a rating above the child count just fills every star.
		int fullStars = (int) starsCount;

		int i = 0;
		int childCount = starsContainer.getChildCount();

		for (; i < fullStars && i < childCount; i++) {
			ImageView star = (ImageView) starsContainer.getChildAt(i);
			star.setImageResource(R.drawable.star_full);
		}

		if (fullStars < starsCount && i < childCount) {
			ImageView star = (ImageView) starsContainer.getChildAt(i);
			star.setImageResource(R.drawable.star_half);
			i++;
		}

		for (; i < childCount; i++) {
			ImageView star = (ImageView) starsContainer.getChildAt(i);
			star.setImageResource(R.drawable.star_empty);
		}

	}

}
