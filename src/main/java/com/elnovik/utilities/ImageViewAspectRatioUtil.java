/*
 * Sizes a view's layout params from the display width and an image-type code, shrinking the height
 * in landscape. The width is read once and cached statically until resetScreenWidth is called.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ImageViewAspectRatioUtil {
	private static int screenWidth = -1;
	public static final int NO_IMAGE = 1;
	public static final int SMALL_IMAGE = 2;
	public static final int LARGE_IMAGE = 3;
	public static final int VIDEO = 4;

	public static ViewGroup.LayoutParams updateLayoutParams(Context context, int imageType, View view) {

		int height = 0;
		int width = 0;

		width = ImageViewAspectRatioUtil.getDisplayWidth(context);

		switch (imageType) {
		case NO_IMAGE:
			height = 0;
			break;
		// A small image collapses the view to 0×0.
		case SMALL_IMAGE:
			height = 0;
			width = 0;
			break;
		case LARGE_IMAGE:
			// The multiply and divide are done in int before ceil, so the result truncates: width
			// 1080 gives 607.
			height = (int) Math.ceil(width * 9/16);
			break;
		case VIDEO:
			// Width 1080 gives 810.
			height = (int) Math.ceil(width * 3/4);
			break;
		}

		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if(context.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE){
			// For example, 607 becomes 424 in landscape.
			height = (int) (height * 0.7);
		}
		lp.height = height;
		lp.width = width;
		return lp;
	}

	public static int getDisplayWidth(Context context) {
		// The value is cached for the process, so callers must call resetScreenWidth when the
		// display width changes.
		if (screenWidth == -1) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}
		return screenWidth;
	}

	public static void resetScreenWidth() {
		screenWidth = -1;
	}
}
