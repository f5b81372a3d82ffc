/*
 * Runs the train schedule use cases against TransitServer: a full schedule fetch for a search
 * condition, the sort state of each train, and the delay lookup. A fallback context is registered
 * before each test.
 */
package app.railway

import app.railway.result.SortOrder
import app.railway.schedule.FetchDelayedTrainUseCase
import app.railway.schedule.FetchFullTrainScheduleUseCase
import app.railway.schedule.TrainStateUseCase
import app.train.TrainSearchCondition
import app.train.TrainSearchOption
import context.ApplicationContextRegistry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.TransitServer
import java.lang.ref.WeakReference
import java.time.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrainScheduleSearchTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The property is read only for its side effect, so its getter's setup runs before the
            // tests.
            TransitServer.url
        }

        /**
         * Turns a clock time into epoch milliseconds on one fixed day at UTC+8, the same offset as
         * the search window strings.
         */
        private fun at(time: String) = OffsetDateTime.parse("2026-03-02T$time:00+08:00").toInstant().toEpochMilli()
    }

    @Before
    fun registerContext() {
        ApplicationContextRegistry.setFallbackContext(WeakReference(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun searchMarksPassedAndLatestTrainsAndReadsDelays() = runBlocking {
        // Searches from station 1000 to 1030 for departures between 08:00 and 10:00, as of 08:30.
        val condition = TrainSearchCondition(
            "1000", "1030", "2026-03-02T08:00:00+08:00", "2026-03-02T10:00:00+08:00",
            TrainSearchOption.Departure, at("08:30"),
        )
        val trains = FetchFullTrainScheduleUseCase().fetch(condition)
        // The trains come back in this order, and 105 and 107 are the express ones.
        assertEquals(listOf("105", "2111", "2113", "107", "2115", "2117"), trains.map { it.number })
        assertEquals(listOf(true, false, false, true, false, false), trains.map { it.isExpress() })

        // With the times given as 08:30 and 08:15, only the first train is Passed and the third
        // Latest; all the others are Normal.
        val states = TrainStateUseCase().fetchTrainStates(trains, TrainSearchOption.Departure, at("08:30"), at("08:15"))
        assertEquals(
            listOf(SortOrder.Passed, SortOrder.Normal, SortOrder.Latest, SortOrder.Normal, SortOrder.Normal, SortOrder.Normal),
            states.map { it.state },
        )

        // The use case is called as a function and returns a flow; first takes its first emission,
        // a map from train number to delay.
        val delays = FetchDelayedTrainUseCase()(trains, at("08:15")).first()
        assertEquals(5, delays["107"])
        // 2111 maps to 0 rather than being absent from the map.
        assertEquals(0, delays["2111"])
    }

    @Test
    fun noDelayLookupOnceEveryTrainHasLeft() = runBlocking {
        val condition = TrainSearchCondition(
            "1030", "1000", "2026-03-02T07:00:00+08:00", "2026-03-02T08:00:00+08:00",
            TrainSearchOption.Departure, at("07:00"),
        )
        // The reverse direction, from 1030 to 1000, for departures between 07:00 and 08:00.
        val trains = FetchFullTrainScheduleUseCase().fetch(condition)
        assertEquals(true, trains.isNotEmpty())
        // At 23:00 every train in the window has left, and the first emission is an empty map.
        assertEquals(emptyMap<String, Int>(), FetchDelayedTrainUseCase()(trains, at("23:00")).first())
    }
}
