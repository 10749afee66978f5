/*
 * Downloads an image from a URL and decodes it to a Bitmap, giving null when that fails.
 */
package com.zendevio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Utils {

	private static final String TAG = Utils.class.getSimpleName();
	
	/**
	 * Returns null for a malformed URL, for an IO error (which is logged) or for data
	 * BitmapFactory cannot decode. It makes a blocking network read, so callers must run it off
	 * the main thread.
	 */
	public static Bitmap downloadImage(String imageUrl) {
		
		ZenitLog.out(TAG, "downloading image");

		Bitmap bitmap = null;
		
		try {
			URL url = new URL(imageUrl);

			if(url != null) {
				URLConnection connection = url.openConnection();
				InputStream inputStream = connection.getInputStream();
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();

				return bitmap;
			}

		} catch (MalformedURLException e) { 

		} catch (IOException ex) {
			ZenitLog.out(TAG, ex.getMessage());
		}

		return bitmap;
	}
}
