/*
 * Lays out one schedule row as a horizontal Row of three text cells. The first cell shows the name
 * in plain body text, and the other two show the arrival and departure times in auto-sizing text
 * with a medium-weight time font. Each cell takes its width from the matching ScheduleColumn
 * weight, so anything else sized from that enum lines up with these cells. Colors and sizes come
 * from composition locals, so the row follows the active theme.
 */
package app.railway2

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.bus.input.AutoSizingText
import bus.theme.LocalBusColors
import bus.theme.LocalColorScheme
import theme.timeFontFamily

@Composable
fun TrainScheduleItemRow(
    modifier: Modifier = Modifier,
    trainName: String,
    arrivalTime: String,
    departureTime: String,
    a11yContentDescription: String
) {
    // Replaces the semantics of the child cells with this one description, so screen readers
    // announce the whole row once instead of reading each cell separately.
    val rowModifier = modifier.clearAndSetSemantics {
        contentDescription = a11yContentDescription
    }

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The time cells reuse this style and change only its weight and font family.
        val fontSize = LocalBusColors.current.body.fontSize
        val lineHeight = LocalBusColors.current.body.lineHeight
        val textColor = LocalColorScheme.current.textColor

        val textStyle = TextStyle(
            color = textColor,
            fontSize = fontSize,
            textAlign = TextAlign.Start,
            lineHeight = lineHeight,
            platformStyle = PlatformTextStyle(includeFontPadding = true)
        )

        // Plain Text wraps by default, so a long name can span several lines and make the row
        // taller.
        Text(
            text = trainName,
            modifier = Modifier
                .weight(ScheduleColumn.STATION_NAME.weight)
                .padding(
                    horizontal = 4.dp,
                    vertical = 12.dp
                ),
            style = textStyle
        )
        // Both time cells use identical padding and styling. If one is changed without the other,
        // the two time columns no longer match.
        AutoSizingText(
            text = arrivalTime,
            modifier = Modifier
                .weight(ScheduleColumn.ARRIVAL_TIME.weight)
                .padding(
                    horizontal = 4.dp,
                    vertical = 12.dp
                ),
            fontSize = textStyle.fontSize,
            style = textStyle.copy(
                fontWeight = FontWeight.Medium,
                fontFamily = timeFontFamily
            ),
            softWrap = true
        )
        AutoSizingText(
            text = departureTime,
            modifier = Modifier
                .weight(ScheduleColumn.DEPARTURE_TIME.weight)
                .padding(
                    horizontal = 4.dp,
                    vertical = 12.dp
                ),
            fontSize = textStyle.fontSize,
            style = textStyle.copy(
                fontWeight = FontWeight.Medium,
                fontFamily = timeFontFamily
            ),
            softWrap = true
        )
    }
}
