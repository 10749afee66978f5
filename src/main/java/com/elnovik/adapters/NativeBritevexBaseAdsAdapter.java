/*
 * Bridges a mediation banner request to a Britevex ad obtained through a BritevexHelper that the
 * subclass chooses. requestBannerAd stores the listener, server parameter and context first,
 * because onAdLoaded and onAdFailed read them. The helper may call either one straight from
 * addPendingListener or at a later time. A loaded ad is wrapped in a NativeAdCarrier whose view
 * provider builds a BasicAdView for the current list mode. Each outcome is logged to analytics
 * under the subclass's name, with a Filled value of Yes or No.
 */
package com.elnovik.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.nfa.Network;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.UIUtils;
import com.britevex.sdk.BasicAdView;
import com.britevex.sdk.Britevex;

/**
 * Adapter which looks for the key, gets the adsthrough from the manager and binds
 */
public abstract class NativeBritevexBaseAdsAdapter implements CustomEventBanner, BritevexHelper.BritevexAdListener {

		/**
		 * Optional; supplies the placement key when the server parameter is empty.
		 */
		private Network mNetwork;
		private Context context;
		private CustomEventBannerListener listener;
		/**
		 * A single view shared by every getView call on this adapter instance, rebuilt only when
		 * the list mode changes.
		 */
		private BasicAdView basicAdView;

		/**
		 * Width of each perspective's block of creative positions.
		 */
		private static final int MAX_FEED_ITEMS = 150;
		private String serverParameter;

		public NativeBritevexBaseAdsAdapter() {
		}

		public NativeBritevexBaseAdsAdapter(Network network) {
			mNetwork = network;
		}

		@Override
		public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {

			listener = customEventBannerListener;
			this.serverParameter = serverParameter;
			this.context = context;

			String keyToUse = serverParameter;

			// The server parameter takes precedence and the network's placement key is only a
			// fallback; with neither, the request fails as invalid.
			if (TextUtils.isEmpty(keyToUse)) {
				if (mNetwork != null) {
					keyToUse = mNetwork.getCustomFields().getPlacementKey();
				}
			}
			if(!TextUtils.isEmpty(keyToUse)) {
				// The context must be an Activity here, or the cast throws.
				BritevexHelper helper = getBritevexHelper((Activity) context, keyToUse);
				helper.addPendingListener(this);
			} else {
				customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
		}

		/**
		 * Subclasses choose which helper serves the key; the DS subclass asks NativeAdsManager for
		 * it.
		 */
		protected abstract BritevexHelper getBritevexHelper(Activity activity, String key);
		protected abstract String getFlurryName();

		@Override
		public void onDestroy() {

		}

		@Override
		public void onPause() {

		}

		@Override
		public void onResume() {

		}

		@Override
		public void onAdLoaded(final Britevex britevexAd) {
			final NativeAdCarrier carrier = new NativeAdCarrier(context);

			AnalyticsManager.log(getFlurryName() + " ad request",
					EventParameter.from("placement id", serverParameter),
					EventParameter.from("Filled", "Yes"));

			NativeAdCarrier.RealAdViewProvider nativeAdViewProvider = new NativeAdCarrier.RealAdViewProvider() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent, int positionForStyling) {
					int listMode = UIUtils.getListMode(context);
					boolean isExpanded = listMode == Constants.MODE_EXPANDED;

					int layout = isExpanded ? R.layout.native_ad_large_cover_layout_britevex : R.layout.native_ad_collapsed_britevex;
					// Map the feed perspective to a block index so each perspective gets its own creative slots
					if (positionForStyling == Constants.PERSPECTIVE_LATEST) {
						positionForStyling = 0;
					} else if (positionForStyling == Constants.PERSPECTIVE_DAY) {
						positionForStyling = 1;
					} else if (positionForStyling == Constants.PERSPECTIVE_WEEK) {
						positionForStyling = 2;
					}
					// For example, position 3 in the day perspective gives 3 + 1*150 = 153. Values
					// other than the three perspectives are used unchanged, and the blocks stay
					// apart only while position is below 150.
					int britevexPosition = position + positionForStyling*MAX_FEED_ITEMS;

					int lastListMode = 0;
					if (basicAdView != null && basicAdView.getTag(R.id.tag) != null) {
						lastListMode = (int) basicAdView.getTag(R.id.tag);
					}

					// The creative is placed only when the view is inflated, so later calls in the
					// same mode return the same view and creative whatever the position.
					if (basicAdView == null || lastListMode != listMode) {

						basicAdView = (BasicAdView) View.inflate(parent.getContext(), R.layout.native_ad_britevex, null);
						basicAdView.prepareWithResourceIds(
								layout,
								R.id.textViewAdTitle,
								R.id.textViewArticleDescPreview,
								R.id.category,
								R.id.imageViewAdIcon,
								R.id.ad_icon,
								R.id.brand_logo);

						britevexAd.putCreativeIntoAdView(basicAdView, britevexPosition);
						// The mode is stored in the tag so the next call can tell whether the
						// inflated layout is stale.
						basicAdView.setTag(R.id.tag, listMode);
						basicAdView.setClickable(true);

						if (isExpanded) {
							ImageViewAspectRatioUtil.updateLayoutParams(context, ImageViewAspectRatioUtil.LARGE_IMAGE, basicAdView.findViewById(R.id.imageViewAdIcon));
						}
					}

						return basicAdView;
				}

				@Override
				public String priorityString() {
					return null;
				}

				@Override
				public String getProviderName() {
					return getFlurryName();
				}
			};
			carrier.setRealAdProvider(nativeAdViewProvider);
			listener.onAdLoaded(carrier);
		}

		@Override
		public void onAdFailed() {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			AnalyticsManager.log(getFlurryName() + " ad request",
					EventParameter.from("placement id", serverParameter),
					EventParameter.from("Filled", "No"));
		}
	}
