package app.bus.estimation2

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.bus.route.GetRouteUseCase
import app.model.ArrivalStatus
import context.ApplicationContextRegistry
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouteEstimationTest {
    @Before
    fun setUp() {
        TransitServer.url
        ApplicationContextRegistry.setFallbackContext(WeakReference(ApplicationProvider.getApplicationContext<Application>()))
    }

    @Test
    fun everyStopOfTheRouteGetsTheServersEstimate() = runBlocking {
        val route = GetRouteUseCase()(10307, false).getOrThrow()

        val groups = EstimationFetcher().estimationsForRoute(route, 60_000L, null)
            .first { groups -> groups.flatten().none { it.estimation.status == ArrivalStatus.Loading } }
        val byStop = groups.flatten().associate { it.estimation.stop.stopId to it.estimation }

        assertEquals(listOf(5, 5), groups.map { it.size })
        assertEquals(ArrivalStatus.Arrived, byStop.getValue(5).status)
        assertEquals(28, byStop.getValue(5).seconds)
        assertEquals(ArrivalStatus.Arriving, byStop.getValue(9).status)
        assertEquals(ArrivalStatus.OnTheWay, byStop.getValue(2).status)
        assertEquals(ArrivalStatus.Skip, byStop.getValue(8).status)
    }

    @Test
    fun aRouteKeyNeitherTheDatabaseNorTheServerKnowsFails() = runBlocking {
        assertTrue(GetRouteUseCase()(99999, false).isFailure)
    }
}
