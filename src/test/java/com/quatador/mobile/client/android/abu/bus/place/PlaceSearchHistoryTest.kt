package com.quatador.mobile.client.android.abu.bus.place

import com.google.android.gms.maps.model.LatLng
import com.quatador.mobile.client.android.abu.bus.model.POIData
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.core.app.ApplicationProvider
import context.ApplicationContextRegistry
import java.lang.ref.WeakReference
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaceSearchHistoryTest {

    @Before
    fun setUp() {
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<android.app.Application>()))
    }

    private val here = LatLng(25.0478, 121.5170)

    private fun PlaceSearchViewModel.searchAndWait(query: String): PlaceSearchStatus {
        search(query, location = here)
        val deadline = System.currentTimeMillis() + 5_000
        while (searchResultsFlow.value.loading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return searchResultsFlow.value
    }

    @Test
    fun blankQueryShowsHistoryNewestFirstAndNoHistoryWhenEmpty() {
        val viewModel = PlaceSearchViewModel()
        viewModel.clearHistory()
        assertEquals(PlaceSearchState.PLACE_SEARCH_NO_HISTORY_RESULT, viewModel.searchAndWait("  ").errorCode)

        viewModel.deleteHistoryItem(POIData("Taipei Station", 121.517, 25.0478))
        viewModel.deleteHistoryItem(POIData("Songshan Airport", 121.5525, 25.0697))
        viewModel.deleteHistoryItem(POIData("Taipei Station", 121.517, 25.0478))

        val status = viewModel.searchAndWait("")
        assertNull(status.errorCode)
        assertEquals(listOf("Taipei Station", "Songshan Airport"), status.result.map { (it as PlaceItem.PoiItem).name })
    }
}
