package com.quatador.mobile.client.android.abu.bus.ads

/**
 * Events of the ads for their reports, by ad type, page section (which may be null) and ad unit.
 */
interface BusAdEventListener {
    /**
     * A callback function that is invoked when an ad is shown.
     *
     * @param duration The time from the load request until the ad was shown.
     */
    fun onAdShown(adsType: AdType, section: String?, unitId: String, duration: Long)

    /**
     * Called when an ad is filled in a banner view.
     */
    fun onAdFilled(adsType: AdType, section: String?, unitId: String)

    /**
     * Called when an ad fails to load, with the error code and message of the ad service.
     */
    fun onAdError(adsType: AdType, section: String?, unitId: String, errorCode: String, errorMessage: String)

    /**
     * Callback function invoked when an ad fails to load or display.
     */
    fun onAdFailed(adsType: AdType, section: String?, unitId: String)

    /**
     * Callback function triggered when an ad is closed.
     */
    fun onAdClosed(adsType: AdType, section: String?, unitId: String)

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
