/*
 * Checks the recently opened route list: ids are written through RouteSearchHistory.save and read
 * back through RouteHistoryUseCase, which see the same stored list. The application is registered
 * as the fallback context, and the list is cleared first so stored ids from earlier runs do not
 * count.
 */
package com.quatador.mobile.client.android.abu.bus.search

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.search.RouteHistoryUseCase
import com.quatador.mobile.client.android.abu.bus.search.result.RouteSearchHistory
import context.ApplicationContextRegistry
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteSearchHistoryTest {

    @Test
    fun openedRoutesAreKeptNewestFirstWithoutRepeatsUpToFive() = runBlocking {
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<Application>()))
        val history = RouteSearchHistory()
        val useCase = RouteHistoryUseCase()
        useCase.clearRouteIds()
        // Saving 307, 12, 265, 307, 5, 99, 1, 2 puts the newest first and moves the repeated 307
        // forward instead of adding it again. Only five are kept, so the expected list is 2, 1,
        // 99, 5, 307.
        listOf(307, 12, 265, 307, 5, 99, 1, 2).forEach { history.save(it) }
        assertEquals(listOf(2, 1, 99, 5, 307), useCase.getRouteIds())

        useCase.removeRouteId(1)
        // Removing 9, which is not in the list, leaves the list unchanged.
        useCase.removeRouteId(9)
        assertEquals(listOf(2, 99, 5, 307), useCase.getRouteIds())
        // Search matches whole ids only: "307" finds 307, while "30" finds nothing.
        assertEquals(listOf(307), history.search("307"))
        assertTrue(history.search("30").isEmpty())

        useCase.clearRouteIds()
        assertTrue(useCase.getRouteIds().isEmpty())
    }
}
