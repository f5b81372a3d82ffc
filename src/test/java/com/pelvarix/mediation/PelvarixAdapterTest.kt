package com.pelvarix.mediation

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.MediationBannerAdapter
import com.google.android.gms.ads.mediation.MediationBannerListener
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PelvarixAdapterTest {
    private val request = object : MediationAdRequest {
        override fun getBirthday(): Date? = null
        override fun getKeywords(): Set<String> = setOf("bus")
    }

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

    private fun params(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    @Test
    fun bannerRequestsReportBadParametersAsInvalidAndNoFillAsAdMobCodes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = PelvarixAdapter()
        val listener = Recorder()

        adapter.requestBannerAd(activity, listener, params(), AdSize.BANNER, request, null)
        adapter.requestBannerAd(activity, listener, params("pubid" to "unit"), AdSize.LARGE_BANNER, request, null)
        adapter.requestBannerAd(activity.applicationContext, listener, params("pubid" to "unit"), AdSize.BANNER, request, null)
        assertNull(adapter.bannerView)

        adapter.requestBannerAd(activity, listener, params("pubid" to "unit", "zone" to "TW"), AdSize.BANNER, request, Bundle())
        assertNotNull(adapter.bannerView)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(1, 1, 1, 3), listener.failures)
        assertEquals(0, listener.loaded)
        adapter.onDestroy()
        assertNull(adapter.bannerView)
    }
}
