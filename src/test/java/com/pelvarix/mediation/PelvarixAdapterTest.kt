/*
 * Exercises PelvarixAdapter's banner requests and the AnimatedView GIF player under Robolectric.
 * The banner test sends four requests to one adapter and one Recorder, then idles the main looper
 * and checks the error codes in the order they were reported. The GIF test writes a two-frame file
 * and waits for playback. It then pauses and scrubs the view and draws it once into a canvas that
 * keeps the bitmap handed to it.
 */
package com.pelvarix.mediation

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.MediationBannerAdapter
import com.google.android.gms.ads.mediation.MediationBannerListener
import com.yahoo.mobile.client.share.animatedview.AnimatedView
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PelvarixAdapterTest {
    /**
     * Request shared by every banner call: no birthday, and the single keyword bus.
     */
    private val request = object : MediationAdRequest {
        override fun getBirthday(): Date? = null
        override fun getKeywords(): Set<String> = setOf("bus")
    }

    /**
     * Records failure codes in arrival order and counts loads; the other callbacks are ignored.
     */
    private class Recorder : MediationBannerListener {
        val failures = mutableListOf<Int>()
        var loaded = 0
        override fun onAdLoaded(adapter: MediationBannerAdapter) { loaded++ }
        override fun onAdFailedToLoad(adapter: MediationBannerAdapter, errorCode: Int) { failures.add(errorCode) }
        override fun onAdOpened(adapter: MediationBannerAdapter) {}
        override fun onAdClosed(adapter: MediationBannerAdapter) {}
        override fun onAdLeftApplication(adapter: MediationBannerAdapter) {}
        override fun onAdClicked(adapter: MediationBannerAdapter) {}
    }

    /**
     * Puts each pair into a Bundle as a string extra; with no pairs the Bundle is empty, as in the
     * first request.
     */
    private fun params(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    @Test
    fun bannerRequestsReportBadParametersAsInvalidAndNoFillAsAdMobCodes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = PelvarixAdapter()
        val listener = Recorder()

        // None of the first three requests carries zone, and each differs further from the fourth.
        // The first has no parameters, the second asks for LARGE_BANNER, and the third passes the
        // application context instead of the activity.
        adapter.requestBannerAd(activity, listener, params(), AdSize.BANNER, request, null)
        adapter.requestBannerAd(activity, listener, params("pubid" to "unit"), AdSize.LARGE_BANNER, request, null)
        adapter.requestBannerAd(activity.applicationContext, listener, params("pubid" to "unit"), AdSize.BANNER, request, null)
        assertNull(adapter.bannerView)

        adapter.requestBannerAd(activity, listener, params("pubid" to "unit", "zone" to "TW"), AdSize.BANNER, request, Bundle())
        assertNotNull(adapter.bannerView)
        // Runs what is queued on the main looper before the listener is checked.
        shadowOf(Looper.getMainLooper()).idle()

        // AdMob codes: 1, invalid request, for each rejected call, then 3, no fill, for the
        // request that built a banner view.
        assertEquals(listOf(1, 1, 1, 3), listener.failures)
        assertEquals(0, listener.loaded)
        // After onDestroy, bannerView reads null again.
        adapter.onDestroy()
        assertNull(adapter.bannerView)
    }

    @Test
    fun pausedGifScrubbedForwardAndBackShowsItsFirstFrameAgain() {
        // A 1x1 GIF: frame 0 red, frame 1 blue.
        val frame = { lzw: Int -> byteArrayOf(0x21, -7, 4, 0, 10, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, lzw.toByte(), 1, 0) }
        val gif = File.createTempFile("frames", ".gif")
        gif.writeBytes("GIF89a".toByteArray() + byteArrayOf(1, 0, 1, 0, -128, 0, 0, -1, 0, 0, 0, 0, -1) + frame(0x44) + frame(0x4C) + 0x3B)
        val view = AnimatedView(Robolectric.buildActivity(Activity::class.java).setup().get())
        view.setGif(gif.path)
        // Polls every 10 ms until playState reads 2.
        while (view.playState != 2) Thread.sleep(10)
        view.pause()
        // Scrubbing to the end and back to 0 while paused must show the first frame again.
        view.setProgress(1f)
        view.setProgress(0f)
        var shown: Bitmap? = null
        // Only this drawBitmap overload is captured; if the view drew through another, shown would
        // stay null and the !! below would throw.
        view.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) { shown = bitmap }
        })
        assertEquals(Color.RED, shown!!.getPixel(0, 0))
    }
}
