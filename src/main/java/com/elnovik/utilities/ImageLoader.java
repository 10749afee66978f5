/*
 * Loads Photo images and Comment avatars through two Glide request builders that are built once in
 * the constructor and reused. Each call mutates the shared builder before calling into(), so a
 * placeholder, transform or listener set by one call carries over to later calls. Photos use a
 * center or top crop: either the per-call argument or the default from the application setting or
 * the constructor.
 */
package com.elnovik.utilities;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.facebook.Profile;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class ImageLoader {
	
	private final CenterCrop mCenterCrop;
	private final TopCrop mTopCrop;

	private boolean mCropToTop;
	
	/**
	 * A value of -1 means no custom placeholder; loadImage then leaves the builder's current
	 * placeholder in place.
	 */
	private int mPlaceHolderResId = -1;
	
	private final DrawableRequestBuilder<Photo> mGlideModelRequest;
	private final DrawableRequestBuilder<Comment> mGlideAvatarRequest;
	private static String TAG = "ImageLoader";
	
	public ImageLoader(Context context) {
		this.mCenterCrop = new CenterCrop(Glide.get(context).getBitmapPool());
		this.mTopCrop = new TopCrop(context);
		mCropToTop = ElnoVikApplication.isCropToTop();
		
		// DiskCacheStrategy.SOURCE stores the downloaded source data on disk, so the crop is
		// reapplied on each load.
		mGlideModelRequest = Glide.with(context)
				.from(Photo.class)
				.transform(new BitmapTransformation[]{mCenterCrop})
				.diskCacheStrategy(DiskCacheStrategy.SOURCE);
				

		mGlideAvatarRequest = Glide.with(context)
				.from(Comment.class)
				.placeholder(R.drawable.emptyavatar)
				.transform(new BitmapTransformation[]{mCenterCrop})
	            .diskCacheStrategy(DiskCacheStrategy.SOURCE);

	}
	
	public ImageLoader(Context context, int mode) {
		this(context);
	}
	
	public ImageLoader(Context context, boolean cropToTop) {
		this(context);
		// Overrides the default taken from the application setting in the chained constructor.
		mCropToTop = cropToTop;
	}
	
	public ImageLoader(Context context, int placeHolderResId, boolean cropToTop) {
		this(context);
		mPlaceHolderResId = placeHolderResId;
		mCropToTop = cropToTop;
	}
	
	/**
	 * Load a photo into an ImageView.
	 *
	 * @param photo The photo to display.
	 * @param imageView The view to which the image will be loaded.
	 * @param cropToTop Whether to crop the image to its top instead of its center.
	 * @param requestListener Optional listener for the load request.
	 */
	public void loadImage(final Photo photo, final ImageView imageView, boolean cropToTop, RequestListener requestListener) {
		
		if (mPlaceHolderResId != -1)
			mGlideModelRequest.placeholder(mPlaceHolderResId);
		
		mGlideModelRequest
        .load(photo)
        .transform(new BitmapTransformation[]{cropToTop? mTopCrop : mCenterCrop});
		
		// the builder is shared: a null listener clears the one of an earlier load
		mGlideModelRequest.listener(requestListener);
		mGlideModelRequest.into(imageView);
	}

	public void loadImage(final Photo photo, final int placeholderImageResource, final ImageView imageView) {
		// This overload uses the instance default mCropToTop and always sets the given
		// placeholder.
		mGlideModelRequest
		.placeholder(placeholderImageResource)
		.load(photo).transform(new BitmapTransformation[]{mCropToTop? mTopCrop : mCenterCrop})
		.into(imageView);
	}
	
	/**
	 * Returns the shared builder, unfinished, for the caller to complete; a later call on this
	 * loader changes the same builder.
	 */
	public DrawableRequestBuilder<Photo> loadImage(final Photo photo) {
		return mGlideModelRequest
		.placeholder(R.drawable.gradient_placeholder)
		.load(photo);
	}
	
	public void loadAvatar(ImageView avatar, Comment c){
		// Only Facebook and Twitter comments load an image; others get a null model, so no remote
		// avatar is fetched.
		if(c.isFacebook() || c.isTwitter())
			mGlideAvatarRequest.load(c).into(avatar);
		else {
			mGlideAvatarRequest.load(null).into(avatar);
		}
			
	}

	/**
	 * Builds a throwaway Comment describing the logged-in user and loads it as an avatar. It
	 * returns without loading when that network's session is missing, and does nothing when not
	 * logged in.
	 */
	public void loadUserAvatar(Context context, ImageView commentAvatar) {
		CommentsManager mgr = CommentsManager.getInstance(context);
		Comment c = new Comment();
		if (mgr.isLoggedIn()) {
			String networkName = CommentsManager.getNetworkName();
			c.setAuthorNetwork(networkName);
			if (networkName.equals("Facebook")) {
				if (!SocialManager.getInstance().isFacebookLoggedIn()) {
					return;
				}
				c.setAuthorNetworkID(Profile.getCurrentProfile().getId());
			} else if (networkName.equals("Twitter")) {
				if (!SocialManager.getInstance().isTwitterLoggedIn()) {
					return;
				}
				TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
				long id = session.getUserId();
				c.setAuthorNetworkID(String.valueOf(id));
			}

			// A network other than Facebook or Twitter reaches this line with only the network
			// name set.
			mGlideAvatarRequest.load(c).into(commentAvatar);
		}
	}
}
