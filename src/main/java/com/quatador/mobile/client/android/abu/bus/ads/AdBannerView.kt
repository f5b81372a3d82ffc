/*
 * Hosts one Google Mobile Ads banner inside a vertical LinearLayout, optionally below a colored
 * margin view of fixed pixel height. load() builds the child views once. loadAd() then picks an
 * AdSize for the scenario, sizes this layout to margin plus ad height (right away or after the ad
 * loads), attaches a BannerAdListener and hands off to trackAdRequest(). trackAdRequest() checks
 * state and connectivity before it issues the request. Load outcomes and timings flow through the
 * listener into AdEventReporter, destroy() detaches and releases the ad view, and pause() and
 * resume() forward to it.
 */
package com.quatador.mobile.client.android.abu.bus.ads

import ads.AdError
import ads.AdUnitResolver
import app.adrequest.AdRequestFactory
import app.resources2.ColorResources
import app.resources2.DimenRes
import app.bus.api.NetworkStatus
import app.util3.getScreenWidthDp
import app.util3.resourceToPixelSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Banner ad view that hosts a single ad view below an optional margin view.
 */
class AdBannerView : LinearLayout {

    /**
     * Shared by trackAdRequest() and every BannerAdListener this view creates, so request, result
     * and error events all go to one reporter.
     */
    private val reporter = AdEventReporter()
    /**
     * Stays null until load() runs, and trackAdRequest() does nothing while it is null.
     */
    private var scenario: AdUnitResolver.Scenario? = null
    /**
     * Null before load() and after destroy(); every call through it is null-safe, so those calls
     * become no-ops then.
     */
    private var adView: AdView? = null
    /**
     * Set by load() and never cleared in this class, so load() builds views and requests an ad at
     * most once per instance, even after destroy().
     */
    private var loaded = false
    private val connectivityChecker = NetworkStatus.create()

    /**
     * Each constructor sets the same vertical orientation and background, so the margin view
     * stacks above the ad.
     */
    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        setBackgroundColor(context.resources.getColor(ColorResources.bannerBackground))
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
        setBackgroundColor(context.resources.getColor(ColorResources.bannerBackground))
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = VERTICAL
        setBackgroundColor(context.resources.getColor(ColorResources.bannerBackground))
    }

    /**
     * Maps the scenario's size type to an AdSize. For InlineAdaptiveBanner, a maxHeightDp of 0 or
     * less gives the current-orientation size with no cap, while widthDp 360 with maxHeightDp 250
     * asks for an inline banner up to 250 dp tall.
     */
    private fun createAdSize(context: Context, scenario: AdUnitResolver.Scenario, widthDp: Int, maxHeightDp: Int): AdSize = when (scenario.adSizeType) {
        AdUnitResolver.AdSizeType.AnchoredAdaptiveBanner ->
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp)
        AdUnitResolver.AdSizeType.InterscrollerAd ->
            AdSize.getPortraitInlineAdaptiveBannerAdSize(context, widthDp)
        AdUnitResolver.AdSizeType.InlineAdaptiveBanner ->
            if (maxHeightDp <= 0)
                AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, widthDp)
            else
                AdSize.getInlineAdaptiveBannerAdSize(widthDp, maxHeightDp)
    }

    private fun loadAd(
        initialHeightPx: Int,
        scenario: AdUnitResolver.Scenario,
        widthDp: Int,
        maxHeightDp: Int,
        onAdLoaded: ((Boolean) -> Unit)?
    ) {
        val adUnitId = AdUnitResolver.adUnitId(context, scenario)
        val adSize = createAdSize(context, scenario, widthDp, maxHeightDp)
        // The pixel height can be 0 when the size is not fixed until an ad is served, and the else
        // branch below handles that case.
        val sized = adSize.getHeightInPixels(context)
        val loadedCallback: ((Boolean) -> Unit)?
        if (sized != 0) {
            // Example: a 150 px ad under a 24 px margin makes this layout 174 px tall.
            setAdHeight(sized + initialHeightPx)
            loadedCallback = onAdLoaded
        } else {
            // Height is only known after the ad has loaded
            loadedCallback = { success ->
                updateHeightAndNotify(initialHeightPx, onAdLoaded, success)
            }
        }
        // Unit id, listener and size must be on the AdView before trackAdRequest() runs, because
        // it returns early when the unit id is empty or the size is null.
        adView?.apply {
            this.adUnitId = adUnitId
            adListener = BannerAdListener(
                i13nSender = reporter,
                scenario = scenario,
                adUnitId = adUnitId,
                onLoadResult = loadedCallback
            )
            setAdSize(adSize)
        }
        trackAdRequest()
    }

    /**
     * Called through the listener after a load attempt. It reads the height the AdView now reports
     * (0 if it has none), adds the margin, and then passes the result on.
     */
    private fun updateHeightAndNotify(initialHeightPx: Int, onAdLoaded: ((Boolean) -> Unit)?, success: Boolean) {
        setAdHeight((adView?.adSize?.getHeightInPixels(context) ?: 0) + initialHeightPx)
        onAdLoaded?.invoke(success)
    }

    private fun setAdHeight(heightPx: Int) {
        // Falls back to the layout's default params when none are attached yet, and changes only
        // the height.
        layoutParams = (layoutParams ?: generateDefaultLayoutParams()).apply { height = heightPx }
    }

    /** Reports a load request and loads the ad unless it is already loading or not set up. */
    fun trackAdRequest() {
        // These early returns stop a request before load() has set the scenario and AdView, and
        // stop a second request while one is still in flight.
        val scenario = this.scenario ?: return
        val ctx = context ?: return
        val pv = adView
        if (pv != null && pv.isLoading) return
        if (pv == null || pv.adUnitId.isNullOrEmpty() || pv.adSize == null) return
        // When offline, a NO_NETWORK error is reported in place of a request, and nothing here
        // retries.
        if (!connectivityChecker.isNetworkAvailable()) {
            reporter.onAdError(
                BusAdEventListener.AdType.AdmobBanner,
                scenario.section,
                pv.adUnitId ?: "",
                AdError.NO_NETWORK.code.toString(),
                AdError.NO_NETWORK.message
            )
            return
        }
        val factory = AdRequestFactory.newRequestBuilder(ctx)
        reporter.reportLoadRequest(BusAdEventListener.AdType.AdmobBanner, scenario.section, pv.adUnitId ?: "")
        // The start time is stored after the request is issued, so the duration reported in
        // onAdLoaded runs from this point.
        pv.loadAd(factory.build())
        (pv.adListener as? BannerAdListener)?.setLoadStartTime(System.currentTimeMillis())
    }

    /** Destroy loaded ad and replace listener with no-op. */
    fun destroy() {
        // The no-op listener goes on first, so callbacks that arrive during teardown reach neither
        // the reporter nor the caller's callback.
        adView?.apply {
            adListener = NoOpAdListener
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
            // Inside apply this resolves to AdView.destroy(), not to this view's own destroy().
            destroy()
            this@AdBannerView.removeAllViews()
            adView = null
        }
    }

    /**
     * initialHeightPx sizes the margin view (no margin view if it is 0 or less) and is added to
     * the ad height. The default marginColor -0x1 is the ARGB int 0xFFFFFFFF.
     */
    fun load(
        initialHeightPx: Int = resourceToPixelSize(marginResId, context),
        marginColor: Int = -0x1,
        scenario: AdUnitResolver.Scenario = AdUnitResolver.Scenario.Default,
        widthDp: Int = context.getScreenWidthDp(),
        maxHeightDp: Int = 0,
        onAdLoaded: ((Boolean) -> Unit)? = null
    ) {
        if (loaded) return
        this.scenario = scenario

        if (initialHeightPx > 0) {
            addView(View(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, initialHeightPx)
                setBackgroundColor(marginColor)
            })
        }

        // The AdView is added after the margin view, so it sits below it in the vertical layout.
        adView = AdView(context).also { addView(it) }
        loaded = true
        loadAd(initialHeightPx, scenario, widthDp, maxHeightDp, onAdLoaded)
    }

    fun pause() {
        adView?.pause()
    }

    fun resume() {
        adView?.resume()
    }

    /**
     * Forwards SDK callbacks to the reporter with a fixed scenario and unit id, and reports true
     * or false to onLoadResult.
     */
    private class BannerAdListener(
        private val i13nSender: BusAdEventListener,
        private val scenario: AdUnitResolver.Scenario,
        private val adUnitId: String,
        private val onLoadResult: ((Boolean) -> Unit)? = null
    ) : AdListener() {
        /**
         * Stays 0 until trackAdRequest() sets it, and onAdLoaded measures its duration from that
         * value.
         */
        private var loadStartTime: Long = 0

        override fun onAdLoaded() {
            onLoadResult?.invoke(true)
            i13nSender.onAdShown(BusAdEventListener.AdType.AdmobBanner, scenario.section, adUnitId, System.currentTimeMillis() - loadStartTime)
            i13nSender.onAdFailed(BusAdEventListener.AdType.AdmobBanner, scenario.section, adUnitId)
        }

        override fun onAdImpression() {
            i13nSender.onAdFilled(BusAdEventListener.AdType.AdmobBanner, scenario.section, adUnitId)
        }

        override fun onAdClosed() {
            i13nSender.onAdClosed(BusAdEventListener.AdType.AdmobBanner, scenario.section, adUnitId)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            Log.e("banner", "onAdFailedToLoad $adError")
            onLoadResult?.invoke(false)
            i13nSender.onAdError(BusAdEventListener.AdType.AdmobBanner, scenario.section, adUnitId, adError.code.toString(), adError.message)
        }

        fun setLoadStartTime(time: Long) {
            loadStartTime = time
        }
    }

    /**
     * Takes over from BannerAdListener once destroy() has run and swallows every callback.
     */
    private object NoOpAdListener : AdListener() {
        override fun onAdImpression() {}

        override fun onAdFailedToLoad(adError: LoadAdError) {}

        override fun onAdClosed() {}

        override fun onAdLoaded() {}
    }

    companion object {
        /**
         * Default margin height resource used by load().
         */
        val marginResId = DimenRes.bannerMargin
        val MIN_BANNER_HEIGHT = DimenRes.bannerMargin
    }
}
