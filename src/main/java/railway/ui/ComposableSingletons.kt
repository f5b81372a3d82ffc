/*
 * Holds two composable lambdas as mutable properties of a singleton object. The first draws an
 * icon from a drawable resource. The second builds two sample TrainStation values and passes them
 * to trainStationInputs with empty click handlers.
 */
package railway.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import app.resources2.ResourceIds
import app.train.TrainStation

/**
 * Holds the composable lambdas used by the train station inputs.
 */
internal object ComposableSingletons {

    /**
     * The content description is null, so accessibility services treat this icon as decorative and
     * skip it.
     */
    var lambda1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(ResourceIds.stationInputsIcon),
            contentDescription = null
        )
    }

    /**
     * The two stations differ only in name; id, priority, coordinates and both URLs are identical.
     * The handlers do nothing, so taps have no effect.
     */
    var lambda2: @Composable () -> Unit = {
        val originStation: TrainStation = TrainStation(
            stationId = "stationId",
            stationName = "originStation",
            stationPriority = 1,
            stationLat = 10.0,
            stationLng = 20.0,
            trainFromStationUrl = "dir0",
            trainToStationUrl = "dir1"
        )
        val destinationStation: TrainStation = TrainStation(
            stationId = "stationId",
            stationName = "destinationStation",
            stationPriority = 1,
            stationLat = 10.0,
            stationLng = 20.0,
            trainFromStationUrl = "dir0",
            trainToStationUrl = "dir1"
        )
        trainStationInputs(
            origin = originStation,
            destination = destinationStation,
            onOriginClick = {},
            onDestinationClick = {},
            onTrailingClick = {}
        )
    }

}
