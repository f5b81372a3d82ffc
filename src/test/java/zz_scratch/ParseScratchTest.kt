package zz_scratch

import android.app.Application
import app.data.xml.PolylineXmlHandler
import app.data.xml.RegionHandler
import app.data.xml.StopBoardHandler
import app.util3.parseDeflateStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParseScratchTest {
    @Test
    fun parse() {
        val base = TransitServer.url.trimEnd('/')
        val r = RegionHandler(); r.parseDeflateStream(java.net.URL("$base/bustracker/data/taiwantrip_en.xml").openStream())
        println("TRIP " + r.regions)
        val b = StopBoardHandler(); b.parseDeflateStream(java.net.URL("$base/api/bus/KKA-0103").openStream())
        println("BUS " + b.getBoard())
        val p = PolylineXmlHandler(); p.parseDeflateStream(java.net.URL("$base/bustracker/line/10307.line").openStream())
        println("LINE " + p.getLines().map { it.path to it.coords.size })
    }
}
