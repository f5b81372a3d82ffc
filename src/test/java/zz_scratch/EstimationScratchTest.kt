package zz_scratch

import android.app.Application
import app.bus.estimation2.EstimationFetcher
import app.data.xml.RouteHandler
import app.model.ArrivalStatus
import app.util3.parseDeflateStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EstimationScratchTest {
    @Test
    fun estimates() = runBlocking {
        val base = TransitServer.url.trimEnd('/')
        val h = RouteHandler()
        h.parseDeflateStream(java.net.URL("$base/bustracker/routes/10307_en.dat").openStream())
        val route = h.route
        println("ROUTE ${route.routeName} ${route.pathList.map { p -> p.pathName + ":" + p.stopList.map { it.stopId } }}")
        val groups = EstimationFetcher().estimationsForRoute(route, 60_000L, null)
            .first { g -> g.flatten().none { it.estimation.status == ArrivalStatus.Loading } }
        val byStop = groups.flatten().associate { it.estimation.stop.stopId to it.estimation }
        println("EST " + byStop.map { (k, v) -> "$k=${v.status}/${v.seconds}/${v.raw?.busList?.map { it.busId }}" })
        assertEquals(ArrivalStatus.Arrived, byStop.getValue(5).status)
        assertEquals(ArrivalStatus.Skip, byStop.getValue(8).status)
        assertEquals(ArrivalStatus.Arriving, byStop.getValue(9).status)
    }
}
