/*
 * Checks StopSorter's ordering of passing routes and its indexOf lookup. update wraps one stop
 * estimate, with route name, path, status, seconds and message, in an EstimationUpdate. The sorter
 * gets a function that turns a message into seconds: 300 for "08:05" and -1 for anything else.
 */
package passby

import app.estimation2.Estimation
import app.estimation2.EstimationUpdate
import app.model.ArrivalStatus
import app.model.Stop
import app.model.ZoneType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import transit.raw.RawStopEstimation

class StopSorterTest {
    /**
     * The stop id comes from the route name's hash, and every stop uses the same stop number and
     * position.
     */
    private fun update(route: String, path: Int, status: ArrivalStatus, seconds: Int, message: String = ""): EstimationUpdate {
        val stop = Stop("tpe", route.hashCode(), route, path, "to $path", 7, "Main St", 1, 121.5, 25.0)
        val raw = RawStopEstimation(7, seconds, message, ZoneType.Normal, emptyList(), 25.0, 121.5, "")
        return EstimationUpdate(Estimation(stop, status, raw), 0L, 0L, EstimationUpdate.UpdateReason.NewEstimation)
    }

    @Test
    fun passingRoutesSortSoonestFirstAndLoadingLastByName() {
        val sorter = StopSorter { message -> if (message == "08:05") 300 else -1 }
        val loadingB = update("B2", 1, ArrivalStatus.Loading, 30)
        val loadingA = update("A1", 1, ArrivalStatus.Loading, 10)
        val inTenMinutes = update("C3", 1, ArrivalStatus.OnTheWay, 600)
        val atClockTime = update("D4", 1, ArrivalStatus.ArrivalAt, -1, "08:05")
        val arriving = update("E5", 1, ArrivalStatus.Arriving, 60)

        // The expected order is E5, then D4, C3, A1, B2. E5 arrives in 60 seconds. D4 resolves
        // through the function to 300. C3 is at 600. The two loading routes come last by name, A1
        // before B2, even though B2 was passed first.
        val sorted = sorter.updateStops(listOf(loadingB, inTenMinutes, loadingA, atClockTime, arriving))

        assertEquals(listOf("E5", "D4", "C3", "A1", "B2"), sorted.map { it.stop.routeName })
        // indexOf agrees with the sorted list, where D4 sits at index 1. A stop that was never
        // sorted gives null.
        assertEquals(1, sorter.indexOf(atClockTime.stop))
        assertNull(sorter.indexOf(update("Z9", 2, ArrivalStatus.Loading, 0).stop))
    }
}
