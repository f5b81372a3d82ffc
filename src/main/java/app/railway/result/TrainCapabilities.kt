/*
 * Draws a left-aligned row of 16dp icons, one for each capability a train has, with 4dp gaps
 * between them. visibleCapabilities walks TrainFilters.capabilities in order and keeps only those
 * whose flag on the train is true, so icon order follows that list.
 */
package app.railway.result

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import train.search.TrainSearchResult

@Composable
fun TrainCapabilities(modifier: Modifier = Modifier, train: TrainSearchResult) {
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
        val caps = visibleCapabilities(train)
        caps.forEachIndexed { index, it ->
            if (index != 0 && index < caps.size) {
                Spacer(modifier = Modifier.width(4.dp))
            }
            Image(
                painterResource(id = it.iconRes),
                contentDescription = stringResource(it.labelRes),
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

/**
 * The when covers every TrainCapability, so a new enum constant will not compile until it gets a
 * branch here.
 */
private fun visibleCapabilities(train: TrainSearchResult): List<TrainCapability> {
    return TrainFilters.capabilities.mapNotNull {
        when (it) {
            TrainCapability.Daily -> filterBy(it) { train.daily }
            TrainCapability.ExtraTrain -> filterBy(it) { train.extraTrain }
            TrainCapability.OverNight -> filterBy(it) { train.overNight }
            // Wheelchair support comes from a method on the result, the other flags from
            // properties.
            TrainCapability.WheelChair -> filterBy(it) { train.isWheelChair() }
            TrainCapability.ParentChild -> filterBy(it) { train.parentChild }
            TrainCapability.BreastFeed -> filterBy(it) { train.breastFeed }
            TrainCapability.Bike -> filterBy(it) { train.bike }
        }
    }
}

private fun filterBy(it: TrainCapability, f: () -> Boolean): TrainCapability? {
    return if (f()) it else null
}
