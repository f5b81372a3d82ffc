/*
 * Decides whether the user stands on the side of the road where a nearby bus stop is, or must
 * cross, by combining the device's compass heading with the route's polyline geometry.
 * onSensorChanged keeps azimuth up to date from either the rotation vector sensor or the
 * accelerometer and magnetometer pair. classifyStop first calls sideOf, which finds the runs of
 * polyline segments passing near the position and tests each run's bearing against the half-circle
 * clockwise from azimuth; it then calls findNearbyStops. startListening must run before readings
 * arrive, and azimuth stays null, so every side test fails, until the first usable event.
 */
package app.stopdetection

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.data.xml.PolylineXmlHandler.PathPolyline
import app.model.Route
import app.model.Stop
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import context.ApplicationContextRegistry
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Acts both as the stop classifier and as its own sensor listener, so sensor callbacks and
 * classification share the azimuth field.
 */
class StopSideDetector : StopClassifier, SensorEventListener {

    //region azimuth
    private var azimuth: Double? = null
    //endregion

    //region Sensors and sensor related vars
    private val sensorManager: SensorManager? by lazy {
        // The system service is fetched on first use through the application context held by
        // ApplicationContextRegistry.
        ApplicationContextRegistry.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    private val rotationSensor by lazy { sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) }

    /**
     * Set from the result of registerListener, so a failed registration leaves it false and a
     * later startListening call tries again.
     */
    private var rotationRegistered = false

    private val accelerometerSensor by lazy { sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }

    private val magnetometerSensor by lazy { sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) }

    private var accelerometerRegistered = false

    private var magnetometerRegistered = false

    /**
     * Latest raw accelerometer and magnetometer readings; each fused update pairs the newest value
     * of one sensor with the stored last value of the other.
     */
    private val gravity = FloatArray(3)

    private val geomagneticValues = FloatArray(3)

    private var accelerometerReady = false

    private var magnetometerReady = false

    /**
     * Scratch arrays that SensorManager overwrites on every event before azimuth is read out of
     * orientationAngles[0].
     */
    private val rotationMatrix = FloatArray(9)

    private val orientationAngles = FloatArray(3)
    //endregion

    private enum class PathSide {
        // OnlyPAthSide and NoPathSide come from one nearby run of segments, GoSide and ReturnSide
        // from two, and UnknownSide from any other count.
        OnlyPAthSide,
        NoPathSide,
        GoSide,
        ReturnSide,
        UnknownSide
    }

    private fun sideOf(position: LatLng, polylines: List<PathPolyline>): PathSide {
        // All polylines are joined into one point list, so the segment from the last point of one
        // polyline to the first of the next is tested as well.
        val pointList = mutableListOf<LatLng>()
        polylines.forEach {
            pointList.addAll(it.coords)
        }
        val bearings = mutableListOf<Double>()
        var foundBearing: Double? = null
        var minDist = Double.MAX_VALUE
        for (index in 0 until pointList.size - 1) {
            val fp = pointList[index]
            val sp = pointList[index + 1]
            val dist = distanceToSegment(fp, sp, position)
            // Only segments closer than 50 m count; among them the closest one whose bearing lies
            // within 90 degrees of the bearing from the position to the segment's end is kept.
            if (dist < 50) {
                val segmentBearing = bearing(fp, sp)
                if (isWithin90Degrees(segmentBearing, bearing(position, sp)) && dist < minDist) {
                    foundBearing = segmentBearing
                    minDist = dist
                }
            } else if (foundBearing != null) {
                // a run of nearby segments has ended; keep its best bearing and look for the next run
                bearings.add(foundBearing)
                foundBearing = null
                minDist = Double.MAX_VALUE
            }
        }
        // Flushes the last run when the list ends while still near the path.
        if (foundBearing != null)
            bearings.add(foundBearing)
        return when (bearings.size) {
            1 -> if (isInSideRange(bearings[0])) PathSide.OnlyPAthSide else PathSide.NoPathSide
            2 ->
                when {
                    (isInSideRange(bearings[0]) && !isInSideRange(bearings[1])) -> PathSide.GoSide
                    (!isInSideRange(bearings[0]) && isInSideRange(bearings[1])) -> PathSide.ReturnSide
                    else -> PathSide.UnknownSide
                }
            else -> PathSide.UnknownSide
        }
    }

    private fun distanceToSegment(fp: LatLng, sp: LatLng, position: LatLng): Double {
        val a = SphericalUtil.computeDistanceBetween(fp, sp)
        val b = SphericalUtil.computeDistanceBetween(sp, position)
        val c = SphericalUtil.computeDistanceBetween(position, fp)
        // If the angle at fp is obtuse or right, fp is the nearest point, and the same holds for
        // sp; otherwise the height over fp–sp is taken from Heron's area. For a=4, c=3, b=5 the
        // first test holds (25 >= 25) and 3 is returned; for a=6, b=c=5, s=8, area 12, height 24/6
        // = 4.
        return if (b * b >= a * a + c * c)
            c
        else if (c * c >= a * a + b * b)
            b
        else {
            val s = (a + b + c) / 2.0
            sqrt(s * (s - a) * (s - b) * (s - c)) * 2 / a
        }
    }

    private enum class Bearing {
        Same, East, South, West, North, FirstQuadrant, SecondQuadrant, ThirdQuadrant, FourthQuadrant
    }

    /**
     * Latitude acts as x and longitude as y; the result says where position lies from stop, First
     * to Fourth Quadrant being north-east, north-west, south-west and south-east. Axis cases need
     * exactly equal coordinates.
     */
    private fun directionOf(stop: LatLng, position: LatLng): Bearing {
        val x1 = stop.latitude
        val y1 = stop.longitude
        val x2 = position.latitude
        val y2 = position.longitude
        return when {
            y1 < y2 && x1 == x2 -> Bearing.East
            y1 == y2 && x1 > x2 -> Bearing.South
            y1 > y2 && x1 == x2 -> Bearing.West
            y1 == y2 && x1 < x2 -> Bearing.North
            y1 < y2 && x1 < x2 -> Bearing.FirstQuadrant
            y1 > y2 && x1 < x2 -> Bearing.SecondQuadrant
            y1 > y2 && x1 > x2 -> Bearing.ThirdQuadrant
            y1 < y2 && x1 > x2 -> Bearing.FourthQuadrant
            else -> Bearing.Same
        }
    }

    private fun bearing(p1: LatLng, p2: LatLng): Double {
        val lat1 = Math.toRadians(p1.latitude)
        val long1 = Math.toRadians(p1.longitude)
        val lat2 = Math.toRadians(p2.latitude)
        val long2 = Math.toRadians(p2.longitude)

        val delta = long2 - long1
        // angular distance between the two points
        val angle = acos(sin(lat2) * sin(lat1) + cos(lat2) * cos(lat1) * cos(delta))
        // asin gives -90 to 90 degrees, so the quadrant found by directionOf is needed to place
        // the result in 0 to 360.
        var ad = Math.toDegrees(asin(cos(lat2) * sin(delta) / sin(angle)))
        val dir = directionOf(p1, p2)
        when (dir) {
            Bearing.Same, Bearing.North -> ad = 0.0
            Bearing.East -> ad = 90.0
            Bearing.South -> ad = 180.0
            Bearing.West -> ad = 270.0
            Bearing.FirstQuadrant -> {}
            // A north-west bearing comes out negative, e.g. -30 becomes 330; in the southern
            // quadrants 180 - ad maps 30 to 150 and -30 to 210.
            Bearing.SecondQuadrant -> ad += 360
            Bearing.ThirdQuadrant -> ad = 180 - ad
            Bearing.FourthQuadrant -> ad = 180 - ad
        }
        return ad
    }

    private fun isWithin90Degrees(bearing1: Double, bearing2: Double): Boolean {
        // The 270 bound covers the wrap at north: bearings 350 and 10 differ by 340, which counts
        // as within 90.
        val raw = abs(bearing1 - bearing2)
        return raw <= 90 || raw >= 270
    }

    /**
     * True when the bearing lies in the 180-degree half-circle that starts at azimuth and runs
     * clockwise, ends included. With azimuth 300 the range is 300 to 360 plus 0 to 120, so 30 is
     * in it; with no azimuth yet the answer is false.
     */
    private fun isInSideRange(bearing: Double): Boolean {
        azimuth?.let {
            val bearing = (bearing + 360.0) % 360.0
            if (it < 180)
                return bearing >= it && bearing <= it + 180
            else
                return bearing >= it || bearing <= it - 180
        }
        return false
    }

    /**
     * Picks at most one stop per path, the closest one, and only if it lies within 200 m; a path
     * with no stops leaves minDist at MAX_VALUE and adds nothing.
     */
    private fun findNearbyStops(currentLatLng: LatLng, route: Route): List<Stop> {
        val ans = mutableListOf<Stop>()
        route.pathList.forEach {
            var minDist = Double.MAX_VALUE
            var nearStop: Stop? = null
            it.stopList.forEach {
                val stopLatLng = LatLng(it.lat, it.lon)
                val dist = SphericalUtil.computeDistanceBetween(currentLatLng, stopLatLng)
                if (dist < minDist) {
                    minDist = dist
                    nearStop = it
                }
            }
            if (minDist < 200)
                nearStop?.let {
                    ans.add(it)
                }
        }
        return ans
    }

    override fun classifyStop(
        currentLatLng: LatLng,
        polylines: List<PathPolyline>,
        route: Route,
        nearestPathPolylinesId: Int
    ): StopClassifier.ClassificationResult {
        // The side is checked before any stop lookup, so an unclear geometry returns UnknownSide
        // without a stop search.
        val side = sideOf(currentLatLng, polylines)
        if (side == PathSide.UnknownSide)
            return StopClassifier.ClassificationResult.UnknownSide
        val nearbyStops = findNearbyStops(currentLatLng, route)
        return when (nearbyStops.size) {
            1 -> {
                // A single nearby stop only counts when it belongs to the path whose polyline is
                // nearest; pathList[0] is taken as the go direction when mapping GoSide or
                // ReturnSide to stay or cross.
                if (nearbyStops[0].pathId == nearestPathPolylinesId) {
                    when (side) {
                        PathSide.OnlyPAthSide -> StopClassifier.ClassificationResult.OneStopStay
                        PathSide.NoPathSide -> StopClassifier.ClassificationResult.OneStopCross
                        PathSide.GoSide ->
                            if (nearestPathPolylinesId == route.pathList[0].pathId)
                                StopClassifier.ClassificationResult.OneStopStay
                            else
                                StopClassifier.ClassificationResult.OneStopCross
                        PathSide.ReturnSide ->
                            if (nearestPathPolylinesId == route.pathList[0].pathId)
                                StopClassifier.ClassificationResult.OneStopCross
                            else
                                StopClassifier.ClassificationResult.OneStopStay
                        else -> StopClassifier.ClassificationResult.Exception
                    }
                } else {
                    StopClassifier.ClassificationResult.NoStopAround
                }
            }
            2 -> {
                // With two stops the outcome depends on whether the side matches the direction of
                // the nearest path and on whether both stops share a name; OnlyPAthSide and
                // NoPathSide fall through to Exception here.
                val sameName = nearbyStops[0].stopName == nearbyStops[1].stopName
                val goPath = nearestPathPolylinesId == route.pathList[0].pathId
                when {
                    side == PathSide.GoSide && goPath ->
                        if (sameName)
                            StopClassifier.ClassificationResult.TwoSameStopsStay
                        else
                            StopClassifier.ClassificationResult.TwoDiffStopsStay

                    side == PathSide.GoSide && !goPath ->
                        if (sameName)
                            StopClassifier.ClassificationResult.TwoSameStopsCross
                        else
                            StopClassifier.ClassificationResult.TwoDiffStopsCross

                    side == PathSide.ReturnSide && goPath ->
                        if (sameName)
                            StopClassifier.ClassificationResult.TwoSameStopsCross
                        else
                            StopClassifier.ClassificationResult.TwoDiffStopsCross

                    side == PathSide.ReturnSide && !goPath ->
                        if (sameName)
                            StopClassifier.ClassificationResult.TwoSameStopsStay
                        else
                            StopClassifier.ClassificationResult.TwoDiffStopsStay
                    else -> StopClassifier.ClassificationResult.Exception
                }
            }
            else -> StopClassifier.ClassificationResult.Exception
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val type = event.sensor.type
        when (type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                // getOrientation yields azimuth in radians from -pi to pi; after conversion,
                // adding 360 and taking the remainder gives 0 to 360, so -90 becomes 270.
                azimuth = (Math.toDegrees(orientationAngles[0].toDouble()) + 360.0) % 360.0
            }
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, gravity, 0, event.values.size)
                accelerometerReady = true
                // Fused azimuth needs at least one reading from each sensor; after that every new
                // reading of either one recomputes it.
                if (magnetometerReady) {
                    SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagneticValues)
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)
                    azimuth = (Math.toDegrees(orientationAngles[0].toDouble()) + 360.0) % 360.0
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, geomagneticValues, 0, event.values.size)
                magnetometerReady = true
                if (accelerometerReady) {
                    SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagneticValues)
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)
                    azimuth = (Math.toDegrees(orientationAngles[0].toDouble()) + 360.0) % 360.0
                }
            }
        }
    }

    companion object {
        const val bufferSize = 8
    }

    /**
     * Only sensors that were registered are unregistered; azimuth and the ready flags keep their
     * values.
     */
    override fun stopListening() {
        if (rotationRegistered) {
            sensorManager?.unregisterListener(this, rotationSensor)
            rotationRegistered = false
        }
        if (accelerometerRegistered) {
            sensorManager?.unregisterListener(this, accelerometerSensor)
            accelerometerRegistered = false
        }
        if (magnetometerRegistered) {
            sensorManager?.unregisterListener(this, magnetometerSensor)
            magnetometerRegistered = false
        }
    }

    override fun isListening(): Boolean {
        // Listening means either the rotation vector sensor alone or both fallback sensors are
        // registered.
        return rotationRegistered or (accelerometerRegistered and magnetometerRegistered)
    }

    override fun startListening() {
        if (!rotationRegistered)
            // SENSOR_DELAY_UI is used for every sensor; a null manager counts as a failed
            // registration.
            rotationRegistered =
                    sensorManager?.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI) ?: false
        // fall back to accelerometer and magnetometer when no rotation vector sensor is available
        if (!rotationRegistered) {
            if (!accelerometerRegistered)
                accelerometerRegistered =
                        sensorManager?.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI) ?: false
            if (!magnetometerRegistered)
                magnetometerRegistered =
                        sensorManager?.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_UI) ?: false
        }
    }
}
