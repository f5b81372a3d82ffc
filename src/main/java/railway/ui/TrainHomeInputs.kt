/*
 * Shared input pieces for the train search screens. They are the stacked origin and destination
 * fields with a swap button, and a date-time row that hands its label width to caller-drawn
 * content. The file also holds theme colour aliases for these inputs and two conversions between a
 * local moment and a UTC-midnight day value. utcDayOf turns a local timestamp into its calendar
 * day at UTC midnight. localTimeOf turns such a value back into a chosen hour and minute in the
 * local zone.
 */
package railway.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import app.R
import app.train.TrainStation
import bus.theme.BusColorScheme
import bus.theme.BusColors
import bus.theme.Dimens

/**
 * Origin and destination inputs, one above the other, with a round button on their right edge
 * that swaps them.
 */
@Composable
fun StationSelector(
    modifier: Modifier,
    origin: TrainStation?,
    destination: TrainStation?,
    onOriginClicked: () -> Unit,
    onDestinationClicked: () -> Unit,
    onSwapButtonClick: () -> Unit,
) {
    // The swap button sits over the column's right edge, centred vertically between the two
    // fields.
    Box(modifier) {
        Column(Modifier.fillMaxWidth()) {
            // An unset origin is passed as an empty string; the destination below is handled the
            // same way.
            trainInput(
                Modifier.fillMaxWidth().padding(bottom = 12.dp),
                stringResource(R.string.originLabel),
                stringResource(R.string.originPlaceholder),
                origin?.name ?: "",
                null,
                R.string.originDescription,
                onOriginClicked,
            )
            trainInput(
                Modifier.fillMaxWidth(),
                stringResource(R.string.destinationLabel),
                stringResource(R.string.destinationPlaceholder),
                destination?.name ?: "",
                null,
                R.string.destinationDescription,
                onDestinationClicked,
            )
        }
        // Declared after the column, so it is drawn on top of both fields.
        IconButton(
            onClick = onSwapButtonClick,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp)
                .size(40.dp)
                .border(BorderStroke(2.dp, bus.theme.LocalColorScheme.current.inputBorder), CircleShape)
                .background(Color.White, CircleShape),
        ) {
            Icon(painterResource(R.drawable.ic_swap), contentDescription = stringResource(R.string.train_schedule_cd_switch_station))
        }
    }
}


/**
 * A labelled input row whose [content] draws its own texts; [labelWidth] is the measured width of
 * its first text, handed back to the content.
 */
@Composable
fun DateTimeRow(
    modifier: Modifier,
    title: String,
    contentDescription: String,
    labelWidth: Dp,
    content: @Composable RowScope.(Modifier, Dp) -> Unit,
    trailingId: Int?,
    onClick: () -> Unit,
) {
    // The caller's content receives the field's own modifier plus labelWidth. The content
    // description is set as semantics on the whole field's modifier.
    trainInputField(
        modifier = modifier.semantics { this.contentDescription = contentDescription },
        title = title,
        content = { contentModifier -> content(contentModifier, labelWidth) },
        trailingId = trailingId,
        onClick = onClick,
    )
}

/**
 * Several aliases share a colour: inputBorder and hintText are both disabled_ternary, and
 * contentText and content are both textPrimary.
 */
internal val BusColorScheme.inputBorder: Color get() = disabled_ternary
internal val BusColorScheme.inputIcon: Color get() = iconTint
internal val BusColorScheme.titleText: Color get() = textSecondary
internal val BusColorScheme.hintText: Color get() = disabled_ternary
internal val BusColorScheme.contentText: Color get() = textPrimary
internal val BusColors.title: Color get() = textSecondary
internal val BusColors.content: Color get() = textPrimary
internal val BusColors.textTitle: Color get() = textPrimary
internal val BusColors.textAction: Color get() = primary
internal val BusColors.iconPrimary: Color get() = icon
internal val BusColors.iconSecondary: Color get() = disabled
internal val BusColors.backgroundSecondary: Color get() = divider
internal val Dimens.inputTextStyle: TextStyle get() = bodyText

/** Midnight UTC of the day that [timestamp] falls on in [timeZone]: what the date picker selects. */
internal fun utcDayOf(timestamp: Long, timeZone: java.util.TimeZone): Long {
    // Example: 00:30 on 5 March in UTC+8 is 16:30 on 4 March in UTC. The result is still 5 March
    // 00:00 UTC, because the date fields are read in the local zone.
    val local = java.util.Calendar.getInstance(timeZone).apply { timeInMillis = timestamp }
    return java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
        // clear() drops the time of day and milliseconds, so only the date fields set next remain.
        clear()
        set(local.get(java.util.Calendar.YEAR), local.get(java.util.Calendar.MONTH), local.get(java.util.Calendar.DAY_OF_MONTH))
    }.timeInMillis
}

/** The moment at [hour]:[minute] in [timeZone] on the day the date picker [selection] names. */
internal fun localTimeOf(selection: Long, timeZone: java.util.TimeZone, hour: Int, minute: Int): Long {
    // The date is read in UTC, matching how utcDayOf stored it, so no local offset shifts the day.
    val day = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { timeInMillis = selection }
    return java.util.Calendar.getInstance(timeZone).apply {
        // After clear(), seconds and milliseconds stay zero, so the result falls exactly on the
        // minute.
        clear()
        set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH), hour, minute)
    }.timeInMillis
}
