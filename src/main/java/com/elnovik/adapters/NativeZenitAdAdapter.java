/*
 * Serves a mediation banner request with a single-creative Zenit native ad for the server
 * parameter key. On load, the ZenitView is wrapped in a NativeAdCarrier. The carrier's provider
 * rebinds that view to the collapsed or expanded layout on each getView call. A load failure or an
 * empty key reports an invalid request to the mediation listener. Load results are logged to
 * Flurry by placement, and onDestroy releases the view.
 */
package com.elnovik.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.R;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;
import com.zendevio.AdRequestParameters;
import com.zendevio.AdType;
import com.zendevio.ViewBinder;
import com.zendevio.ZenitAdListener;
import com.zendevio.ZenitView;

import java.util.HashMap;
import java.util.Map;

public class NativeZenitAdAdapter implements CustomEventBanner {
	/**
	 * Held here so the load callback, every getView call and onDestroy all work on the same view.
	 */
	ZenitView ad;

	@Override
	public void requestBannerAd(final Context context, final CustomEventBannerListener listener, final String serverParameter,
								AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {
		if (!TextUtils.isEmpty(serverParameter)) {
			ad = new ZenitView(context);
			// The server parameter is the placement key; one creative is requested per ad.
			AdRequestParameters parameters = new AdRequestParameters.Builder(serverParameter).numberOfCreatives(1).build();
			ad.loadAdWithCustomRequest(parameters);
			ad.setListener(new ZenitAdListener() {
				@Override
				public void onZenitAdLoaded() {
					if (ad != null) {
						NativeAdCarrier carrier = new NativeAdCarrier(context);
						NativeAdCarrier.RealAdViewProvider nativeAdViewProvider = new NativeAdCarrier.RealAdViewProvider() {
							@Override
							public String priorityString() {
								return null;
							}

							@Override
							public String getProviderName() {
								return "Zenit";
							}

							@Override
							public View getView(int position, View convertView, ViewGroup parent, int perspective) {
								// The binder is set on every call, so a change of list mode since
								// the last call is applied before the view is returned, and
								// invalidate then redraws it.
								int listMode = UIUtils.getListMode(context);
								boolean isExpanded = listMode == Constants.MODE_EXPANDED;
								int layout = isExpanded ? R.layout.native_ad_large_cover_layout : R.layout.native_ad_collapsed;
								ViewBinder viewBinder = new ViewBinder.Builder(layout)
										.titleId(R.id.textViewAdTitle)
										.subtitleId(R.id.textViewArticleDescPreview)
										.iconId(R.id.imageViewAdIcon)
										.build();
								ad.setViewBinder(AdType.TILETEXT, viewBinder);
								ad.invalidate();
								// Looked up after binding because only the bound layout may
								// contain a star container; when it is absent, nothing is hidden.
								View starsContainer = ad.findViewById(R.id.stars_container);
								if (starsContainer != null) {
									starsContainer.setVisibility(View.GONE);
								}
								// Every call returns the one held ZenitView rather than
								// convertView.
								return ad;
							}
						};
						carrier.setRealAdProvider(nativeAdViewProvider);
						listener.onAdLoaded(carrier);
					} else {
						listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					}

					// Reports the load to Flurry, keyed by placement id.
					Map<String, String> params = new HashMap<>();
					params.put("placement id", serverParameter);
					params.put("Filled", "Yes");
					FlurryAgent.logEvent("Zenit ad request", params);
				}

				@Override
				public void onZenitAdShow() {

				}

				@Override
				public void onZenitAdHide() {

				}

				@Override
				public void onZenitAdView() {

				}

				@Override
				public void onZenitAdLoadFail() {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);

					Map<String, String> params = new HashMap<>();
					params.put("placement id", serverParameter);
					params.put("Filled", "No");
					FlurryAgent.logEvent("Zenit ad request", params);
				}

				@Override
				public void onZenitAdClicked() {

				}
			});
		} else {
			// No view is created for an empty key, so onDestroy has nothing to release.
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
		}
	}

	@Override
	public void onDestroy() {
		if (ad != null) {
			ad.destroy();
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}
}
