/*
 * Connects the Google Mobile Ads mediation banner and interstitial adapter interfaces to the
 * Pelvarix SDK. Each request reads the ad unit id and zone from the server parameter bundle and
 * builds a PelvarixAdRequest from the mediation request and the extras. It then creates the
 * Pelvarix ad on an Activity and attaches a listener that forwards each Pelvarix callback to the
 * mediation listener on the UI thread, translating error codes on failure. An instance holds at
 * most one banner and one interstitial, and each new request destroys the previous one first.
 * Interstitials are also registered under a random key in a static map shared by all instances, so
 * cleanAndRelease can destroy any that are still alive.
 */
package com.pelvarix.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixAdSize;
import com.pelvarix.ads.PelvarixBanner;
import com.pelvarix.ads.PelvarixInterstitialAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PelvarixAdapter implements MediationBannerAdapter,
		MediationInterstitialAdapter {
	/**
	 * Server parameter key for the Pelvarix ad unit id; a request whose bundle lacks it fails at
	 * once with error code 1.
	 */
	private static final String AD_UNIT_KEY = "pubid";
	/**
	 * Optional server parameter key; when it is absent, ZONE_DEFAULT is used and a warning is
	 * logged.
	 */
	private static final String AD_ZONE = "zone";
	private static final String LT = "PELVARIX_ADAPTER";
	private static final String ADAPTER_VERSION = "1.0.0";

	private static final String ZONE_DEFAULT = "TW";

	/**
	 * Current banner; it is replaced on each requestBannerAd and handed out as the view by
	 * getBannerView.
	 */
	private PelvarixBanner pelvarixBanner = null;

	private PelvarixInterstitialAd interstitialAd = null;
	/**
	 * Registry of interstitials across all adapter instances, keyed by each instance's
	 * intersitialAdKey; Collections.synchronizedMap makes single put, remove and clear calls
	 * synchronized.
	 */
	private static Map<String, PelvarixInterstitialAd> intersitialAdMap = Collections
			.synchronizedMap(new HashMap<String, PelvarixInterstitialAd>());
	/**
	 * Key of this instance's interstitial in intersitialAdMap. A fresh UUID is made per request,
	 * so entries from different instances do not collide.
	 */
	private String intersitialAdKey = null;

	/**
	 * Convert Admob AdSize to Pelvarix AdSize
	 */
	private PelvarixAdSize getPelvarixAdSizeByAdSize(final AdSize adSize) {
		// Exact matches against the predefined AdMob sizes are tried first; any other size falls
		// through to the full-width and auto-height checks below.
		if (adSize.equals(AdSize.BANNER)) {
			return PelvarixAdSize.BANNER;

		} else if (adSize.equals(AdSize.SMART_BANNER)) {
			return PelvarixAdSize.SMART_BANNER;

		} else if (adSize.equals(AdSize.FULL_BANNER)) {
			return PelvarixAdSize.IAB_BANNER;

		} else if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
			return PelvarixAdSize.IAB_MRECT;

		} else if (adSize.equals(AdSize.LEADERBOARD)) {
			return PelvarixAdSize.IAB_LEADERBOARD;

		} else if (adSize.equals(AdSize.LARGE_BANNER)) {
			// The null result makes requestBannerAd report error code 1 instead of creating a
			// banner.
			Log.e(LT, "Vpon does't support AdSize.LARGE_BANNER(320x100)");
			return null;

		} else {
			boolean isFullWidth = adSize.isFullWidth();
			boolean isAutoHeight = adSize.isAutoHeight();

			// A size that is both full width and auto height is treated like SMART_BANNER.
			if (isFullWidth && isAutoHeight) {
				return PelvarixAdSize.SMART_BANNER;

			} else if (isFullWidth && !isAutoHeight) {
				// The fixed height is kept and -1 is passed as the width; for example, a
				// full-width size 50 high becomes (-1, 50).
				return new PelvarixAdSize(-1, adSize.getHeight());

			} else if (!isFullWidth && isAutoHeight) {
				// The fixed width is kept and -2 is passed as the height; for example, an
				// auto-height size 300 wide becomes (300, -2).
				return new PelvarixAdSize(adSize.getWidth(), -2);

			} else if (adSize.getHeight() > 0 && adSize.getWidth() > 0) {
				// A custom fixed size such as 300x250 is passed through unchanged.
				return new PelvarixAdSize(adSize.getWidth(), adSize.getHeight());

			} else {
				// A size with a zero or negative dimension that is neither full width nor auto
				// height falls back to SMART_BANNER.
				return PelvarixAdSize.SMART_BANNER;
			}
		}
	}

	/**
	 * Builds the Pelvarix request from the mediation request's birthday and keywords, plus the
	 * optional category and title from the extras bundle.
	 */
	private PelvarixAdRequest getPelvarixAdRequestByMediationAdRequest(
			final MediationAdRequest mediationRequest, final android.os.Bundle bundle) {
		PelvarixAdRequest request = new PelvarixAdRequest();
		// Birthday and keywords are copied only when non-null, so the Pelvarix request keeps its own
		// defaults otherwise.
		if (mediationRequest.getBirthday() != null) {
			request.setBirthday(mediationRequest.getBirthday());
		}
		if (mediationRequest.getKeywords() != null) {
			request.setKeywords(mediationRequest.getKeywords());
		}

		if (bundle != null) {
			final String EXTRA_CATEGORY = "category";
			final String EXTRA_TITLE = "title";

			String category = bundle.getString(EXTRA_CATEGORY);
			String title = bundle.getString(EXTRA_TITLE);

			// Category and title are added only as a pair; if either is missing, neither is sent.
			if (category != null && title != null) {
				request.addPublisherExtraData(EXTRA_CATEGORY, category);
				request.addPublisherExtraData(EXTRA_TITLE, title);
			}
		}

		return request;
	}

	@Override
	public void onDestroy() {
		Log.d(LT, "call onDestroy()");
		// Releases both ads. The interstitial's map entry is removed before it is destroyed, so a
		// later cleanAndRelease will not destroy it again.
		if (pelvarixBanner != null) {
			pelvarixBanner.destroy();
			pelvarixBanner = null;
		}
		if (interstitialAd != null) {
			intersitialAdMap.remove(intersitialAdKey);
			interstitialAd.destroy();
			interstitialAd = null;
		}
	}

	@Override
	public void onPause() {
		Log.d(LT, "call onPause()");
	}

	@Override
	public void onResume() {
		Log.d(LT, "call onResume()");
	}

	/**
	 * Destroys every interstitial still registered by any adapter instance and empties the
	 * registry. The instances' own interstitialAd fields are not cleared here.
	 */
	public static void cleanAndRelease() {
		for (Map.Entry<String, PelvarixInterstitialAd> entry : intersitialAdMap
				.entrySet()) {
			PelvarixInterstitialAd ad = entry.getValue();

			if (ad != null) {
				ad.destroy();
			}
		}
		intersitialAdMap.clear();
	}

	/**
	 * Convert Vpon ad error code to AdMob mediation error code
	 */
	private int mapPelvarixErrorCodeToAdMopErrorCode(PelvarixAdRequest.PelvarixErrorCode vponErrorCode) {
		// AD_ERROR_CODE_INTERNAL_ERROR = 0
		// AD_ERROR_CODE_INVALID_REQUEST = 1;
		// AD_ERROR_CODE_NETWORK_ERROR = 2;
		// AD_ERROR_CODE_NO_FILL = 3;

		if (vponErrorCode == PelvarixAdRequest.PelvarixErrorCode.NO_FILL) {
			// For example, NO_FILL maps to 3. Any code not listed below, null included, reaches
			// the final else and maps to 0.
			return 3;

		} else if (vponErrorCode == PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR) {
			return 2;

		} else if (vponErrorCode == PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR) {
			return 0;

		} else if (vponErrorCode == PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST) {
			return 1;

		} else {
			return 0;
		}
	}

	@Override
	public void requestInterstitialAd(
			final Context context,
			final MediationInterstitialListener listener,
			final android.os.Bundle bundle,
			final MediationAdRequest mediationRequest,
			final android.os.Bundle extras) {
		Log.d(LT, "enter requestInterstitialAd");
		// Any earlier interstitial from this instance is unregistered and destroyed before a new
		// one is requested.
		if (interstitialAd != null) {
			intersitialAdMap.remove(intersitialAdKey);
			interstitialAd.destroy();
			interstitialAd = null;
		}
		String interstialBannerId, zone = ZONE_DEFAULT;
		// The ad unit and zone come only from the server parameter bundle; the extras bundle goes
		// to the request builder instead.
		if (bundle.containsKey(AD_UNIT_KEY)) {
			interstialBannerId = bundle.getString(AD_UNIT_KEY);

			if (bundle.containsKey(AD_ZONE)) {
				zone = bundle.getString(AD_ZONE);

			} else {
				Log.w(LT, "Cannot find interstitial zone parameter, set default value " + ZONE_DEFAULT);
			}

			PelvarixAdRequest pelvarixAdReq = getPelvarixAdRequestByMediationAdRequest(mediationRequest, extras);

			// Both PelvarixInterstitialAd and PelvarixBanner need an Activity, and it is also used to
			// post callbacks. A non-Activity context fails with code 1.
			if (context instanceof Activity) {
				final Activity activity = (Activity) context;
				// The key is stored before the listener is attached, so both dismissal and
				// onDestroy remove this same entry.
				intersitialAdKey = UUID.randomUUID().toString();
				interstitialAd = new PelvarixInterstitialAd(activity,
                        interstialBannerId, zone);
				intersitialAdMap.put(intersitialAdKey, interstitialAd);
				interstitialAd.setAdListener(new PelvarixAdListener() {
					// Per-listener flag, so onAdClicked is forwarded at most once for this
					// interstitial, however often it leaves the application.
					boolean isSendClick = false;

					@Override
					public void onPelvarixDismissScreen(PelvarixAd ad) {
						Log.d(LT, "call interstitial onPelvarixDismissScreen");
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onAdClosed(PelvarixAdapter.this);
								}
							});
						}
						// After dismissal the interstitial is unregistered and destroyed, so
						// showInterstitial only logs a null ad until a new request is made.
						if (interstitialAd != null) {
							intersitialAdMap.remove(intersitialAdKey);
							interstitialAd.destroy();
							interstitialAd = null;
						}
					}

					@Override
					public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {
						Log.e(LT, "call interstitial onPelvarixFailedToReceiveAd");
						// The code is translated before posting, so the Runnable captures a final
						// int.
						final int admobErrorCode = mapPelvarixErrorCodeToAdMopErrorCode(errorCode);

						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onAdFailedToLoad(PelvarixAdapter.this, admobErrorCode);
								}
							});
						}
					}

					/**
					 * Auto send onAdClicked if it has not been called
					 * before
					 */
					@Override
					public void onPelvarixLeaveApplication(PelvarixAd ad) {
						Log.d(LT, "call interstitial onPelvarixLeaveApplication");
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onAdLeftApplication(PelvarixAdapter.this);
								}
							});
						}

						if (!isSendClick) {
							isSendClick = true;
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d(LT, "Call interstitial onAdClicked");
										listener.onAdClicked(PelvarixAdapter.this);
									}
								});
							}
						}
					}

					@Override
					public void onPelvarixPresentScreen(PelvarixAd ad) {
						Log.d(LT, "call interstitial onPelvarixPresentScreen");
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onAdOpened(PelvarixAdapter.this);
								}
							});
						}
					}

					@Override
					public void onPelvarixReceiveAd(PelvarixAd ad) {
						Log.d(LT, "call interstitial onPelvarixReceiveAd");
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onAdLoaded(PelvarixAdapter.this);
								}
							});
						}
					}
				});
				// Loading starts only after the listener is attached, so the load's callbacks
				// reach the mediation listener.
				interstitialAd.loadAd(pelvarixAdReq);

			} else {
				Log.e(LT, "context instanceof Activity is false (interstitial)");
				// This failure is reported directly on the calling thread rather than posted
				// through an Activity.
				listener.onAdFailedToLoad(this, 1);
			}

		} else {
			Log.e(LT, "Cannot find intersitial bannerId parameter");
			listener.onAdFailedToLoad(this, 1);
		}
	}

	@Override
	public void showInterstitial() {
		// Shows only a loaded ad. Otherwise it logs which check failed and returns without
		// notifying the listener.
		if (interstitialAd != null && interstitialAd.isReady()) {
			interstitialAd.show();

		} else {
			if (interstitialAd == null) {
				Log.e(LT, "interstitialAd == null");
			} else if (!interstitialAd.isReady()) {
				Log.e(LT, "interstitialAd is not ready, Intersititial ad only be show one time.");
			}
		}
	}

	@Override
	public View getBannerView() {
		// Returns null when no banner exists, for example after an unsupported size, a
		// non-Activity context or onDestroy.
		if (pelvarixBanner == null) {
			Log.e(LT, "call getBannerView(), but pelvarixBanner == null");
		}
		return pelvarixBanner;
	}

	@Override
	public void requestBannerAd(
			final Context context,
			final MediationBannerListener listener,
			final android.os.Bundle serverParameters,
			final AdSize adSize,
			final MediationAdRequest mediationRequest,
			final android.os.Bundle extras) {
		Log.d(LT, "enter requestBannerAd");
		// The previous banner from this instance is destroyed before the new request, so only one
		// is live per adapter.
		if (pelvarixBanner != null) {
			pelvarixBanner.destroy();
			pelvarixBanner = null;
		}
		String bannerId, zone = ZONE_DEFAULT;

		if (serverParameters.containsKey(AD_UNIT_KEY)) {
			bannerId = serverParameters.getString(AD_UNIT_KEY);

			if (serverParameters.containsKey(AD_ZONE)) {
				zone = serverParameters.getString(AD_ZONE);

			} else {
				Log.w(LT, "Cannot find zone parameter, default is " + ZONE_DEFAULT);
			}

			PelvarixAdRequest pelvarixAdReq = getPelvarixAdRequestByMediationAdRequest(
                    mediationRequest, extras);

			if (context instanceof Activity) {
				final Activity activity = (Activity) context;

				// The size is mapped only after the Activity check. An unsupported size such as
				// LARGE_BANNER stops here with code 1, and no banner is created.
				PelvarixAdSize vponBannerSize = getPelvarixAdSizeByAdSize(adSize);

				if (vponBannerSize == null) {
					Log.e(LT, "vponBannerSize is null");
					listener.onAdFailedToLoad(PelvarixAdapter.this, 1);
					return;
				}

				pelvarixBanner = new PelvarixBanner(activity, bannerId,
						vponBannerSize, zone);
				pelvarixBanner.setAdListener(new PelvarixAdListener() {

					// This flag is shared by onPelvarixLeaveApplication and onPelvarixPresentScreen, so
					// only the first of them to fire sends e for this banner.
					boolean isSendClick = false;

					@Override
					public void onPelvarixDismissScreen(PelvarixAd ad) {
						Log.d(LT, "call onPelvarixDismissScreen");
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Unlike the interstitial, the banner is not destroyed on
									// dismissal; it stays in place for getBannerView.
									listener.onAdClosed(PelvarixAdapter.this);
								}
							});
						}
					}

					@Override
					public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {
						Log.e(LT, "call onPelvarixFailedToReceiveAd");
						// Provide the AdError to the adapter. -> listener.onAdFailedToLoad()
						final int admobErrorCode = mapPelvarixErrorCodeToAdMopErrorCode(errorCode);

						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The translated code reaches the listener on the UI thread;
									// for example, NETWORK_ERROR arrives as 2.
									listener.onAdFailedToLoad(PelvarixAdapter.this, admobErrorCode);
								}
							});
						}
					}

					/**
					 * Auto send onAdClicked if it has not been called before
					 */
					@Override
					public void onPelvarixLeaveApplication(PelvarixAd ad) {
						Log.d(LT, "call onPelvarixLeaveApplication");
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onAdLeftApplication(PelvarixAdapter.this);
								}
							});
						}

						// Leaving the application also counts as a click, reported only if
						// onPelvarixPresentScreen has not already reported one.
						if (!isSendClick) {
							isSendClick = true;
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d(LT, "Call onAdClicked");
										listener.onAdClicked(PelvarixAdapter.this);
									}
								});
							}
						}
					}

					/**
					 * Auto send onAdClicked if it has not been called before
					 */
					@Override
					public void onPelvarixPresentScreen(PelvarixAd ad) {
						Log.d(LT, "call onPelvarixPresentScreen");
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onAdOpened(PelvarixAdapter.this);
								}
							});
						}

						// Opening the screen counts as a click for banners. The interstitial
						// listener does not do this.
						if (!isSendClick) {
							isSendClick = true;
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Log.d(LT, "Call onAdClicked");
										listener.onAdClicked(PelvarixAdapter.this);
									}
								});
							}
						}
					}

					@Override
					public void onPelvarixReceiveAd(PelvarixAd ad) {
						Log.d(LT, "call onPelvarixReceiveAd");
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listener.onAdLoaded(PelvarixAdapter.this);
								}
							});
						}
					}
				});
				// The listener is set before loading, so the first callback of this load is
				// forwarded.
				pelvarixBanner.loadAd(pelvarixAdReq);
			} else {
				Log.e(LT, "context instanceof Activity is false");
				// As in the interstitial path, a non-Activity context is reported directly with
				// code 1.
				listener.onAdFailedToLoad(this, 1);
			}

		} else {
			Log.e(LT, "Cannot find bannerId parameter");
			listener.onAdFailedToLoad(this, 1);
		}
	}
}
