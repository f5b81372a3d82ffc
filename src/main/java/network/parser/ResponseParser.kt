/*
 * Turns HTTP response bodies into model objects by running a handler over the payload. parse reads
 * the whole body into memory and hands a byte stream to the subclass's parseStream. That method
 * creates a handler, decodes the stream with either the gzip or the deflate helper, and returns
 * what the handler collected. Callers pick the subclass that matches the endpoint's result type.
 * Most subclasses let parsing errors propagate, but SingleItemParser drops them.
 */
package network.parser

import android.util.SparseArray
import app.data.xml.AlertHandler
import app.data.xml.LocationRouteHandler
import app.data.xml.LocationStopHandler
import app.data.xml.PolylineXmlHandler
import app.data.xml.PolylineXmlHandler.PathPolyline
import app.data.xml.RegionHandler
import app.data.xml.RouteHandler
import app.data.xml.RouteXmlHandler
import app.data.xml.StationXmlHandler
import app.data.xml.StopBoardHandler
import app.data.xml.TrainScheduleHandler
import app.model.BikeStation
import app.model.Bus
import app.model.Region2
import app.model.Route
import app.model.TheLocation
import app.model.TripRegion
import app.train.TrainInfo
import app.util3.parseDeflateStream
import app.util3.parseGZipStream
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.ResponseBody
import transit.raw.RawStopEstimation
import transit.raw.toTrainInfo

abstract class ResponseParser<T> {

    /**
     * bytes() reads the entire body, so a large response is held fully in memory; an IOException
     * from reading propagates to the caller.
     */
    @Throws(IOException::class)
    fun parse(value: ResponseBody): T {
        return parseStream(ByteArrayInputStream(value.bytes()))
    }

    /**
     * Subclasses may narrow the nullable result type to non-null, as most of those below do.
     */
    protected abstract fun parseStream(inputStream: InputStream): T

    class ObjectParser : ResponseParser<Route?>() {
        override fun parseStream(inputStream: InputStream): Route? {
            val handler = RouteHandler()
            parseDeflateStream(handler, inputStream)
            return handler.route
        }
    }

    /**
     * Produces the same TheLocation list type as AdvisoryListParser, but through a different
     * handler over gzip input.
     */
    class NoticeListParser : ResponseParser<List<TheLocation>?>() {
        override fun parseStream(inputStream: InputStream): List<TheLocation> {
            val handler = LocationRouteHandler()
            parseGZipStream(handler, inputStream)
            return handler.getLocations()
        }
    }

    class AdvisoryListParser : ResponseParser<List<TheLocation>?>() {
        override fun parseStream(inputStream: InputStream): List<TheLocation> {
            val handler = LocationStopHandler()
            parseGZipStream(handler, inputStream)
            return handler.getLocations()
        }
    }

    class LineListParser : ResponseParser<List<PathPolyline>?>() {
        override fun parseStream(inputStream: InputStream): List<PathPolyline> {
            val handler = PolylineXmlHandler()
            parseDeflateStream(handler, inputStream)
            return handler.getLines()
        }
    }

    class AlertListParser : ResponseParser<List<TripRegion>?>() {
        override fun parseStream(inputStream: InputStream): List<TripRegion> {
            val handler = RegionHandler()
            parseDeflateStream(handler, inputStream)
            return handler.regions
        }
    }

    /**
     * Uses the gzip helper, like the two location parsers; every other parser uses the deflate
     * helper.
     */
    class RouteListParser : ResponseParser<List<Region2>?>() {
        override fun parseStream(inputStream: InputStream): List<Region2> {
            val handler = RouteXmlHandler()
            parseGZipStream(handler, inputStream)
            return handler.getDestinations()
        }
    }

    class SparseArrayParser : ResponseParser<SparseArray<RawStopEstimation>?>() {
        override fun parseStream(inputStream: InputStream): SparseArray<RawStopEstimation> {
            val handler = AlertHandler()
            parseDeflateStream(handler, inputStream)
            return handler.entries
        }
    }

    /**
     * The handler's raw trainInfo is mapped to the TrainInfo model before it is returned.
     */
    class ResultParser : ResponseParser<TrainInfo?>() {
        override fun parseStream(inputStream: InputStream): TrainInfo {
            val handler = TrainScheduleHandler()
            parseDeflateStream(handler, inputStream)
            return handler.trainInfo.toTrainInfo()
        }
    }

    class SingleItemParser : ResponseParser<Bus?>() {
        override fun parseStream(inputStream: InputStream): Bus? {
            val handler = StopBoardHandler()
            // Any exception during decoding is swallowed, so a broken payload returns whatever
            // board the handler had built by then, which may be null.
            try {
                parseDeflateStream(handler, inputStream)
            } catch (ignored: Exception) {
            }
            return handler.getBoard()
        }
    }

    /**
     * Like every parser here, it builds a new handler on each call, so parser instances hold no
     * state between responses.
     */
    class StopListParser : ResponseParser<List<BikeStation>?>() {
        override fun parseStream(inputStream: InputStream): List<BikeStation> {
            val handler = StationXmlHandler()
            parseDeflateStream(handler, inputStream)
            return handler.getStations()
        }
    }
}
