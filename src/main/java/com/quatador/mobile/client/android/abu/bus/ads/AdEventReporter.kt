/*
 * Turns ad lifecycle callbacks for native and banner ads into analytics view events sent through
 * yi13nSend. Each public method drops the event when section is null or empty, picks the event
 * name from the ad type, and fills the ViewEvent with that type's space id and query parameters.
 * Every event carries the section and unit id, plus a bucket_id from BucketResolver when that
 * value is non-empty. Result events also carry an event label, a duration and error fields.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import ads.BucketResolver
import app.analytics2.EventParam
import app.analytics2.ParamKey
import app.analytics2.SpaceId
import app.analytics2.ViewEvent
import app.params.QueryParams
import app.util3.yi13nSend
import com.quatador.mobile.client.android.abu.bus.ads.BusAdEventListener.AdEvent
import com.quatador.mobile.client.android.abu.bus.ads.BusAdEventListener.AdType

/**
 * Reports native and banner ad events via [yi13nSend].
 */
class AdEventReporter : BusAdEventListener {
    /**
     * spaceIdFor() chooses between these per event, so native and banner events carry different
     * space ids.
     */
    private val nativeSpaceId = SpaceId.NativeADs
    private val bannerSpaceId = SpaceId.BannerADs

    /**
     * Asks BucketResolver for the section's bucket, passing true only for native ads, and returns
     * its value as a string. Callers leave out bucket_id when that string is empty.
     */
    private fun details(adsType: AdType, section: String): String {
        return BucketResolver.resolveBucket(section, adsType == AdType.AdmobNative).value.toString()
    }

    /**
     * The when is exhaustive over AdType, so a new type will not compile here until it is given a
     * space id.
     */
    private fun spaceIdFor(adsType: AdType): SpaceId = when (adsType) {
        AdType.AdmobNative -> nativeSpaceId
        AdType.AdmobBanner -> bannerSpaceId
    }

    /**
     * Picks the "native_ad_result" or "banner_ad_result" event and delegates to the eight-argument
     * overload, which fills the ViewEvent that arrives as the lambda receiver.
     */
    private fun sendYi13nEvent(adsType: AdType, event: AdEvent, section: String, unitId: String, duration: Long, errorCode: String, errorMessage: String) {
        when (adsType) {
            AdType.AdmobNative -> {
                yi13nSend("native_ad_result") {
                    sendYi13nEvent(adsType, event, section, unitId, duration, errorCode, errorMessage, this)
                }
            }

            AdType.AdmobBanner -> {
                yi13nSend("banner_ad_result") {
                    sendYi13nEvent(adsType, event, section, unitId, duration, errorCode, errorMessage, this)
                }
            }
        }
    }

    /**
     * Sends a result event with the duration as given (AdBannerView passes milliseconds) and empty
     * error fields.
     */
    override fun onAdShown(adsType: AdType, section: String?, unitId: String, duration: Long) {
        if (!section.isNullOrEmpty()) {
            sendYi13nEvent(adsType, AdEvent.Filled, section, unitId, duration, "", "")
        }
    }

    /**
     * Sends nothing when section is null or empty; otherwise the ad type decides the event name.
     */
    override fun onAdFilled(adsType: AdType, section: String?, unitId: String) {
        if (!section.isNullOrEmpty()) {
            when (adsType) {
                AdType.AdmobNative ->
                    yi13nSend("native_ad_click") {
                        sendClick(adsType, section, unitId, this)
                    }
                AdType.AdmobBanner ->
                    yi13nSend("banner_ad_click") {
                        sendClick(adsType, section, unitId, this)
                    }
            }
        }
    }

    /**
     * Sends -1 as the duration, and passes the error code and message through as strings.
     */
    override fun onAdError(adsType: AdType, section: String?, unitId: String, errorCode: String, errorMessage: String) {
        if (!section.isNullOrEmpty()) {
            sendYi13nEvent(adsType, AdEvent.Failed, section, unitId, -1, errorCode, errorMessage)
        }
    }

    /**
     * Sends -1 as the duration and empty error fields.
     */
    override fun onAdFailed(adsType: AdType, section: String?, unitId: String) {
        if (!section.isNullOrEmpty()) {
            sendYi13nEvent(adsType, AdEvent.Show, section, unitId, -1, "", "")
        }
    }

    /**
     * As in the other methods, a null or empty section drops the event.
     */
    override fun onAdClosed(adsType: AdType, section: String?, unitId: String) {
        if (!section.isNullOrEmpty()) {
            when (adsType) {
                AdType.AdmobNative ->
                    yi13nSend("native_ad_display") {
                        sendDisplay(adsType, section, unitId, this)
                    }
                AdType.AdmobBanner ->
                    yi13nSend("banner_ad_display") {
                        sendDisplay(adsType, section, unitId, this)
                    }
            }
        }
    }

    /**
     * AdBannerView calls this just before each ad request, and the section check returns before
     * any event is built.
     */
    fun reportLoadRequest(adsType: AdType, section: String?, unitId: String) {
        if (section.isNullOrEmpty()) {
            return
        }
        when (adsType) {
            AdType.AdmobNative ->
                yi13nSend("native_ad_load_request") {
                    sendLoadRequest(adsType, section, unitId, this)
                }
            AdType.AdmobBanner ->
                yi13nSend("banner_ad_load_request") {
                    sendLoadRequest(adsType, section, unitId, this)
                }
        }
    }

    /**
     * Click, display and load-request events share one shape: space id, section, unit id and an
     * optional bucket_id, with no label, duration or error fields.
     */
    private fun sendClick(adsType: AdType, section: String, unitId: String, viewEvent: ViewEvent) {
        viewEvent.setSpaceId(spaceIdFor(adsType))
        viewEvent.extras { addClickExtras(section, unitId, adsType, this) }
    }

    private fun addClickExtras(section: String, unitId: String, adsType: AdType, params: QueryParams) {
        params.putFromParamKey(ParamKey.PSEC, section)
        params.putFromParamKey(ParamKey.PSTAID, unitId)
        details(adsType, section).takeIf { it.isNotEmpty() }?.let { params.put("bucket_id", it) }
    }

    private fun sendDisplay(adsType: AdType, section: String, unitId: String, viewEvent: ViewEvent) {
        viewEvent.setSpaceId(spaceIdFor(adsType))
        viewEvent.extras { addDisplayExtras(section, unitId, adsType, this) }
    }

    private fun addDisplayExtras(section: String, unitId: String, adsType: AdType, params: QueryParams) {
        params.putFromParamKey(ParamKey.PSEC, section)
        params.putFromParamKey(ParamKey.PSTAID, unitId)
        details(adsType, section).takeIf { it.isNotEmpty() }?.let { params.put("bucket_id", it) }
    }

    private fun sendLoadRequest(adsType: AdType, section: String, unitId: String, viewEvent: ViewEvent) {
        viewEvent.setSpaceId(spaceIdFor(adsType))
        viewEvent.extras { addLoadRequestExtras(section, unitId, adsType, this) }
    }

    private fun addLoadRequestExtras(section: String, unitId: String, adsType: AdType, params: QueryParams) {
        params.putFromParamKey(ParamKey.PSEC, section)
        params.putFromParamKey(ParamKey.PSTAID, unitId)
        details(adsType, section).takeIf { it.isNotEmpty() }?.let { params.put("bucket_id", it) }
    }

    /**
     * Fills a result event, and only the seven-argument overload above calls it.
     */
    private fun sendYi13nEvent(adsType: AdType, event: AdEvent, section: String, unitId: String, duration: Long, errorCode: String, errorMessage: String, viewEvent: ViewEvent) {
        viewEvent.setSpaceId(spaceIdFor(adsType))
        viewEvent.extras { addCommon(section, event, unitId, duration, errorCode, errorMessage, adsType, this) }
    }

    /**
     * Every key is always written, so non-error events send an empty error code and description.
     * Duration goes in through putFromPathKey, while the other keys use putFromParamKey.
     */
    private fun addCommon(section: String, event: AdEvent, unitId: String, duration: Long, errorCode: String, errorMessage: String, adsType: AdType, params: QueryParams) {
        params.putFromParamKey(ParamKey.PSEC, section)
        params.putFromParamKey(ParamKey.PSUBSEC, event.label)
        params.putFromParamKey(ParamKey.PSTAID, unitId)
        params.putFromPathKey(EventParam.DURATION, duration.toString())
        params.putFromParamKey(ParamKey.ERROR_CODE, errorCode)
        params.putFromParamKey(ParamKey.ERROR_DESC, errorMessage)
        details(adsType, section).takeIf { it.isNotEmpty() }?.let { params.put("bucket_id", it) }
    }

    companion object
}
