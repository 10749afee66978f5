/*
 * Describes an image by URL and size, and sorts it into a numeric type from a video duration and a
 * width, as setType decides.
 */
package com.elnovik.model;

public class Photo {
	private String url;
	private int type;
	private int width;
	private int height;
	private int relatedItemId;

	@Override
	public int hashCode() {
		// Requires a non-null url. relatedItemId is mixed in with the usual factor of 31.
		int result = url.hashCode();
		result = result * 31 + relatedItemId;
		return result;
	}

	public Photo(String imageUrl) {
		this.url = imageUrl;
	}

	public void setType(int durationSeconds, int w, int h) {
		width = w;
		height = h;
		// 4 = video, 1 = no photo, 2 = small photo (width <= 250), 3 = large photo
		if (durationSeconds != 0) {
			type = 4;
		} else {
			// Example: duration 0 and width 300 give type 3, while width 0 still counts as small,
			// type 2.
			if (width == -1) {
				type = 1;
			} else {
				if (width <= 250) {
					type = 2;
				} else
					if (width > 250) {
					type = 3;
				}
			}
		}
	}

	public int getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUrl() {
		return url;
	}

	public int[] getDimens() {
		return new int[] {
				width, height
		};
	}

	/**
	 * A square image is not landscape, because the width must be strictly greater than the height.
	 */
	public static boolean isLandscape(Photo p) {
		return p.getWidth() > p.getHeight();
	}
}
