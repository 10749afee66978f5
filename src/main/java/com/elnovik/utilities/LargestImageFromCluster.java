/*
 * Picks the display image for a cluster from its first related item and caches the result by
 * cluster title in a static map. Image names encode their size as "id_width_height.ext".
 * getImageResolution parses that size, and getImageUrl rebuilds a URL from the id and extension
 * against the current locale's static host and the configured base path.
 */
package com.elnovik.utilities;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.model.RelatedItems;

import java.util.HashMap;
import java.util.List;

public class LargestImageFromCluster {
	public class ImageDetails {
		private int height;
		private int width;
		private String imageUrl;
		private String associatedSource;
		
		public int getHeight() {
			return height;
		}
		
		public int getWidth() {
			return width;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setWidth(int width) {
			this.width = width;
		}
		
		public String getAssociatedSource() {
			return associatedSource;
		}
		
		public void setAssociatedSource(String associatedSource) {
			this.associatedSource = associatedSource;
		}
	}

	/**
	 * Shared across all instances. A null result is stored but treated as missing on the next
	 * lookup, so it is recomputed.
	 */
	public static HashMap<String,ImageDetails> imagesMap = new HashMap<String,ImageDetails>();


	public ImageDetails getLargestImageFromCluster(String title, List<RelatedItems> relatedItems){
		ImageDetails imageDetails = null;
		

		if (imagesMap.get(title) != null) {
			imageDetails = imagesMap.get(title);
		} else {
			if (relatedItems.size() > 0) {
				imageDetails = getLargestImageFromItem(relatedItems.get(0));
			}
			
			imagesMap.put(title, imageDetails);
		}

		return imageDetails;
	}

	public ImageDetails getLargestImageFromItem(RelatedItems ri){

		ImageDetails imageDetails = new ImageDetails();

		String maxImage = ri.getThumbnailUrl();
		List<String> moreImages = ri.getMoreImageNames();
		if(moreImages == null || moreImages.isEmpty()){

			// A height and width of -1 mean there is no image; 0 means an image whose size is
			// unknown.
			if (maxImage == null || maxImage.equalsIgnoreCase("None")){
				imageDetails.setHeight(-1);
				imageDetails.setWidth(-1);
			} else {
				imageDetails.setHeight(0);
				imageDetails.setWidth(0);
			}

			imageDetails.setImageUrl(getVideoImage(maxImage,ri));
		} else {
			maxImage = moreImages.get(0);
			int[] imageResolution=getImageResolution(maxImage);
			imageDetails.setWidth(imageResolution[0]);
			imageDetails.setHeight(imageResolution[1]);

			// Entries that are already URLs are kept, apart from the YouTube thumbnail swap; bare
			// names are turned into URLs.
			if (maxImage.contains("http")) {
				imageDetails.setImageUrl(getVideoImage(maxImage,
						ri));
			} else {
				imageDetails.setImageUrl(getImageUrl(maxImage));

			}
		}
		return imageDetails;
	}

	private String getVideoImage(String maxImage, RelatedItems ri) {
		// For YouTube items with a duration, the "/default.jpg" thumbnail path is replaced with
		// "/0.jpg".
		if (ri.durationSeconds > 0  && ri.uri.contains("youtube.com"))
		{
			maxImage = maxImage.replace("/default.jpg", "/0.jpg");
		}

		return maxImage;
	}


	public static String getImageUrl(String maxImage) {
		
		String imageUrl = null;
		
		if (maxImage != null && !maxImage.equalsIgnoreCase("None")) {
			ElnovikConfig config = ElnoVikApplication.getinstance().config;
			// For example, "123_640_480.jpg" keeps "123" and then adds ".jpg" on the next line.
			imageUrl = LocaleManager.getInstance().getCurrentLocale().getStaticContentHost() + config.getAppConfig().getImageBasePath() + maxImage.split("_")[0];
			imageUrl += "." + maxImage.split("\\.")[1];
		}

		return imageUrl;
	}	

	private int[] getImageResolution(String largestImage) {	
		int[] imageResolution = {-1,-1};

		if(largestImage == null || largestImage.equalsIgnoreCase("None")){
			return imageResolution;
		}

		// The part before the first dot, for example "123_640_480", is split into id, width and
		// height below.
		String imageNum = largestImage.substring(0, largestImage.indexOf("."));

		try{
			String[] image1split = imageNum.split("_");
			int maxImageWidth  = Integer.parseInt(image1split[1]); 
			int maxImageHeight = Integer.parseInt(image1split[2]);             

			imageResolution[0] = maxImageWidth;
			imageResolution[1] = maxImageHeight;
		}catch(NumberFormatException nfe){
			//in case the names are not correct
			nfe.printStackTrace();
		}catch(ArrayIndexOutOfBoundsException aiobe){
			// A name without both size parts leaves the {-1,-1} default.
			aiobe.printStackTrace();
		}

		return imageResolution;
	}
}
