package com.quatador.mobile.client.android.abu.bus.ads

/**
 * Every callback receives a nullable view, so implementations must handle a call with no banner
 * attached.
 */
interface BusAdEventListener {
    /**
     * A callback function that is invoked when an ad is shown.
     *
     * @param view The BannerView object associated with the ad.
     * @param placement The placement identifier for the ad.
     * @param adType The type of ad being shown.
     * @param renderLatency The latency time taken to render the ad.
     */
    fun onAdShown(view : AdBannerView?, placement : String, adType: String, renderLatency : Long)

    /**
     * Called when an ad is filled in a banner view.
     *
     * @param view The BannerView instance associated with the ad.
     * @param placement The placement identifier for the ad.
     * @param adType The type of ad that was filled.
     */

    fun onAdFilled(view : AdBannerView?, placement : String, adType: String)

    /**
     * Callback function that is called when an ad is clicked.
     *
     * @param view The view object that triggered the ad click event.
     * @param placement The identifier or location where the ad is placed in the view.
     * @param adType The type of ad that was clicked.
     * @param headline The headline or title of the ad.
     * @param call2Action The call-to-action of the ad.
     */
    fun onAdClicked(view : AdBannerView?, placement : String, adType: String, headline: String, call2Action : String)

    /**
     * Callback function invoked when an ad fails to load or display.
     *
     * @param view The view where the ad failed to be displayed.
     * @param placement The identifier of the ad placement that failed.
     * @param adType The type of ad that failed to be displayed.
     */
    fun onAdFailed(view : AdBannerView?, placement : String, adType: String)

    /**
     * Callback function triggered when an ad is closed.
     *
     * @param view The AdBannerView containing the closed ad.
     * @param placementId The ID of the placement containing the closed ad.
     * @param creativeId The ID of the closed ad creative.
     */
    fun onAdClosed(view: AdBannerView?, placementId: String, creativeId: String)

    /**
     * Each label is the lowercase text for its event. Only show, filled and failed have entries
     * here, with none for click or close.
     */
    enum class AdEvent(
        val label: String
    ) {
        Show("show"), Filled("filled"), Failed("failed")
    }

    enum class AdType {
        AdmobNative,
        AdmobBanner
    }
}
