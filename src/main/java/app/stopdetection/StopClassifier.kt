package app.stopdetection

import app.data.xml.PolylineXmlHandler.PathPolyline
import app.model.Route
import com.google.android.gms.maps.model.LatLng

/**
 * Tells from the phone's heading and position on which side of a route's stops the user stands.
 */
interface StopClassifier {
    fun startListening()

    fun stopListening()

    fun isListening(): Boolean

    fun classifyStop(
        currentLatLng: LatLng,
        polylines: List<PathPolyline>,
        route: Route,
        nearestPathPolylinesId: Int
    ): ClassificationResult

    enum class ClassificationResult {
        OneStopStay,
        OneStopCross,
        TwoSameStopsStay,
        TwoSameStopsCross,
        TwoDiffStopsStay,
        TwoDiffStopsCross,
        NoStopAround,
        UnknownSide,
        ErrorNoSensor,
        Exception,
    }
}
