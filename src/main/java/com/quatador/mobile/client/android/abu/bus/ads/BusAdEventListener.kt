package com.quatador.mobile.client.android.abu.bus.ads

/**
 * Events of the ads for their reports, by ad type, page section (which may be null) and ad unit.
 */
interface BusAdEventListener {
    fun onAdShown(adsType: AdType, section: String?, unitId: String, duration: Long)

    fun onAdFilled(adsType: AdType, section: String?, unitId: String)

    fun onAdError(adsType: AdType, section: String?, unitId: String, errorCode: String, errorMessage: String)

    fun onAdFailed(adsType: AdType, section: String?, unitId: String)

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
