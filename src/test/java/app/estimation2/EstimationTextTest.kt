/*
 * Checks how an Estimation built from raw stop data turns a seconds count into an ArrivalStatus, a
 * status message and a background resource. The helper changes only the seconds and the message of
 * a RawStopEstimation, converts it with toDuration and wraps it for the fixed stop. Other cases
 * build an Estimation directly from a status, with no raw data.
 */
package app.estimation2

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.model.ArrivalStatus
import app.model.Stop
import app.model.ZoneType
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import transit.raw.RawStopEstimation
import transit.raw.toDuration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EstimationTextTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val stop = Stop("tpe", 10307, "307", 0, "To Zhuangjing", 4, "Taipei Main Station", 4, 121.517, 25.0478)

    /**
     * The message defaults to empty; only the negative codes tested below pass one.
     */
    private fun estimation(seconds: Int, message: String = ""): Estimation {
        val raw = RawStopEstimation(4, seconds, message, ZoneType.Normal, emptyList(), 25.0478, 121.517, "")
        return Estimation(stop, raw.toDuration(), raw)
    }

    @Test
    fun secondsGiveTheArrivalState() {
        // Traced pair by pair: 0 and 90 give Arrived, 91 and 179 Arriving, and 180 OnTheWay, so 90
        // is the last Arrived value and 180 the first OnTheWay. The codes -1, -2, -3 and -99 each
        // map to their own state, and -5 maps to Unknown.
        assertEquals(
            listOf(ArrivalStatus.Arrived, ArrivalStatus.Arrived, ArrivalStatus.Arriving, ArrivalStatus.Arriving, ArrivalStatus.OnTheWay,
                ArrivalStatus.Depart, ArrivalStatus.Skip, ArrivalStatus.ServOver, ArrivalStatus.ArrivalAt, ArrivalStatus.Unknown),
            listOf(0, 90, 91, 179, 180, -1, -2, -3, -99, -5).map { estimation(it).status }
        )
    }

    @Test
    fun eachStateReadsAsItsMessage() {
        assertEquals(context.getString(ResourceIds2.estimationArrived), estimation(30).getStatusMessage(context, false))
        // With the flag true, 150 seconds reads as 2 minutes left, 2.5 shown as 2.
        assertEquals(context.getString(ResourceIds2.estimationMinutesLeftZh, 2), estimation(150).getStatusMessage(context, true))
        assertEquals(context.getString(ResourceIds2.estimationServiceOver), estimation(-3, "末班駛離").getStatusMessage(context, false))
        // With the flag true the raw message is returned instead of the service-over string that
        // the false flag gives.
        assertEquals("末班駛離", estimation(-3, "末班駛離").getStatusMessage(context, true))
        // NoNetwork gives an empty message and ServerTimeout the literal Timeout, both with no raw
        // data.
        assertEquals("", Estimation(stop, ArrivalStatus.NoNetwork, null).getStatusMessage(context, false))
        assertEquals("Timeout", Estimation(stop, ArrivalStatus.ServerTimeout, null).getStatusMessage(context, false))
    }

    @Test
    fun eachStateHasItsBackground() {
        assertEquals(ResourceIds.bgEstimationArriving, estimation(120).getStatusColor())
        assertEquals(ResourceIds.bgEstimationTimeout, Estimation(stop, ArrivalStatus.ClientTimeout, null).getStatusColor())
        // The arrival-at case, code -99 with a time message, is checked through
        // getStatusBackground rather than getStatusColor.
        assertEquals(ResourceIds.icEstimationArrivalAt, estimation(-99, "9:30").getStatusBackground())
    }
}
