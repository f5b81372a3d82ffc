/*
 * Draws a stop as a row of three centred text cells, coloured and sized from the bus theme's
 * composition locals.
 */
package app.railway2

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import bus.theme.LocalBusColors
import bus.theme.LocalBusTextStyles

/**
 * One stop of a train: station, arrival and departure in the widths of [ScheduleColumn], read out
 * as one [contentDescription].
 */
@Composable
fun ScheduleRowContent(
    modifier: Modifier = Modifier,
    stationName: String,
    arrivalTime: String,
    departureTime: String,
    contentDescription: String,
) {
    // clearAndSetSemantics drops the three Text nodes' own semantics, so accessibility services
    // get only contentDescription for the whole row.
    Row(modifier = modifier.clearAndSetSemantics { this.contentDescription = contentDescription }) {
        // The list order fixes the left-to-right column order, and the weights share out the row
        // width: weights 2, 1 and 1 would give 50%, 25% and 25%. The padding sits inside each
        // weighted cell.
        listOf(
            ScheduleColumn.STATION_NAME to stationName,
            ScheduleColumn.ARRIVAL_TIME to arrivalTime,
            ScheduleColumn.DEPARTURE_TIME to departureTime,
        ).forEach { (column, text) ->
            Text(
                text = text,
                modifier = Modifier.weight(column.weight).padding(vertical = 12.dp, horizontal = 4.dp),
                color = LocalBusColors.current.textPrimary,
                fontSize = LocalBusTextStyles.current.body.fontSize,
                textAlign = TextAlign.Center,
            )
        }
    }
}
