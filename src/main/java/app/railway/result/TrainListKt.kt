/*
 * Renders a scrollable list of train search results in Compose, one cell per train, with an
 * optional ad view placed after the first train marked Latest or, if there is none, after the last
 * train. TrainList passes each TrainData to TrainCell. TrainCell arranges the status, name, times,
 * fare, duration and capability tags with ConstraintLayout, then tints the whole cell by its
 * SortOrder through drawStateOverlay and stateStroke. TrainName and TrainDirectionArrow draw the
 * name badge and the arrow between times, and describeTrain builds the single spoken description
 * that replaces each cell's child semantics. On the active tab, when both passed and latest trains
 * exist, the list jumps once to the latest train and then notifies the caller.
 */
package app.railway.result

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ColorScheme as MaterialColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import app.resources2.ResourceIds2
import bus.theme.BusColorScheme as ColorScheme
import app.bus.theme.LocalBusTypography
import bus.theme.LocalColorScheme
import app.bus.theme.LocalTextSizes
import app.bus.theme.fixedSp
import app.bus.theme.scaledTextStyle
import app.collections.ItemList
import com.quatador.mobile.client.android.abu.bus.railway.TrainScheduleResultViewModel
import java.text.SimpleDateFormat
import kotlin.math.abs
import kotlin.math.tan
import railway.ui.trainNameText
import train.search.TrainSearchResult

/**
 * Maps a row's sort state to the translucent colour painted over it. Passed uses the theme
 * background at 60% alpha, so the row looks faded toward the background. Latest uses primary at
 * 10% alpha as a light highlight. Normal returns null, meaning no overlay.
 */
private fun stateStroke(
    state: SortOrder,
    busColor: ColorScheme,
    materialColors: MaterialColorScheme
): Color? {
    // Because this when is used as an expression with no else branch, the compiler requires it to
    // cover every SortOrder value.
    return when (state) {
        SortOrder.Passed -> busColor.background.copy(alpha = 0.6f)
        SortOrder.Latest -> materialColors.primary.copy(alpha = 0.1f)
        SortOrder.Normal -> null
    }
}

/**
 * Lists the trains and inserts the ad at most once, using latestTrainIdx to decide where it goes.
 * It also performs the one-time scroll to the latest train.
 */
@Composable
fun TrainList(
    trains: ItemList<TrainScheduleResultViewModel.TrainTab.TrainData>,
    isResultExpanded: Boolean,
    hasPassedTrain: Boolean,
    hasLatestTrain: Boolean,
    onScrolledToLatestTrain: () -> Unit,
    onTrainClicked: (TrainSearchResult) -> Unit,
    adView: TrainScheduleResultViewModel.TrainTab.TrainAd?,
    isActiveTab: Boolean?
) {
    val scrollState = rememberLazyListState()
    // This is -1 when no train is Latest. In that case the ad moves to the end of the list and the
    // scroll below is skipped.
    val latestTrainIdx = trains.indexOfFirst { it.state == SortOrder.Latest }
    val lastIndex = trains.size - 1
    val context = LocalContext.current
    Column {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1.0f),
            state = scrollState
        ) {
            // Keys are the row index as a string, so they are unique but tied to position. If the
            // list is reordered, any per-row remembered state follows the index, not the train.
            itemsIndexed(
                items = trains,
                key = { idx, train -> idx.toString() }
            ) { idx, item ->
                TrainCell(
                    modifier = Modifier
                        .clickable { onTrainClicked.invoke(item.train) }
                        .clearAndSetSemantics {
                            // clearAndSetSemantics drops the semantics of the cell's child Texts,
                            // so accessibility services read only this one combined string.
                            // describeTrain takes a Context because string lookups here cannot use
                            // the composable stringResource.
                            contentDescription = describeTrain(item.train, context, isResultExpanded)
                        },
                    train = item.train,
                    state = item.state,
                    expanded = isResultExpanded
                )
                // The ad goes directly under the latest train's cell, with its own divider above
                // it.
                if (idx == latestTrainIdx && adView != null) {
                    Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 1.dp,
                        color = LocalColorScheme.current.divider
                    )
                    // The same view instance from adView is returned on every recreation. A view
                    // can have only one parent, so it is detached from any previous parent first;
                    // otherwise adding it would throw.
                    AndroidView(
                        factory = {
                            // the ad view may still be attached to a previous parent
                            (adView.adView.parent as? ViewGroup)?.removeView(adView.adView)
                            adView.adView
                        },
                        modifier = Modifier.padding(16.dp)
                    )
                }
                // Rows are separated by dividers, but the last row gets no trailing divider.
                // Example: with 5 trains and none Latest, rows 0 to 3 get a divider and row 4 gets
                // the divider plus the ad. If row 4 were the latest train, the ad would already be
                // placed by the branch above and nothing would follow it.
                if (idx != lastIndex) {
                    Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 1.dp,
                        color = LocalColorScheme.current.divider
                    )
                } else if (latestTrainIdx == -1 && adView != null) {
                    Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 1.dp,
                        color = LocalColorScheme.current.divider
                    )
                    AndroidView(
                        factory = {
                            (adView.adView.parent as? ViewGroup)?.removeView(adView.adView)
                            adView.adView
                        },
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }
    // LaunchedEffect keyed on Unit runs once while this branch stays in composition. It runs again
    // only if the condition turns false and later true.
    if (hasLatestTrain && hasPassedTrain && isActiveTab == true) {
        LaunchedEffect(Unit) {
            if (latestTrainIdx != -1) {
                // scrollToItem jumps without animation and puts the latest train at the top of the
                // viewport.
                scrollState.scrollToItem(latestTrainIdx)
            }
            // The callback runs even when no Latest index was found, so the caller is notified
            // either way.
            onScrolledToLatestTrain.invoke()
        }
    }
}

/**
 * Lays out one train row. The first three text styles are scaled by the theme's text sizes;
 * onOnSurface2 and onSurface3 are fixed at 14sp with a 20sp line height.
 */
@Composable
private fun TrainCell(
    modifier: Modifier = Modifier,
    train: TrainSearchResult,
    state: SortOrder,
    expanded: Boolean,
    onSurface: TextStyle = scaledTextStyle(
        LocalBusTypography.current.body.copy(
            fontWeight = FontWeight.Medium,
            color = LocalColorScheme.current.textPrimary,
            textAlign = TextAlign.Center
        ),
        LocalTextSizes.current.label
    ),
    onOnSurface: TextStyle = scaledTextStyle(
        LocalBusTypography.current.body.copy(
            fontWeight = FontWeight.Normal,
            color = LocalColorScheme.current.textPrimary
        ),
        LocalTextSizes.current.body
    ),
    onSurface2: TextStyle = scaledTextStyle(
        LocalBusTypography.current.body.copy(
            fontWeight = FontWeight.SemiBold,
            color = LocalColorScheme.current.textSecondary
        ),
        LocalTextSizes.current.title
    ),
    onOnSurface2: TextStyle = LocalBusTypography.current.body.copy(
        fontSize = fixedSp(14),
        lineHeight = fixedSp(20),
        fontWeight = FontWeight.Normal,
        color = LocalColorScheme.current.textPrimary
    ),
    onSurface3: TextStyle = LocalBusTypography.current.body.copy(
        fontSize = fixedSp(14),
        lineHeight = fixedSp(20),
        fontWeight = FontWeight.Normal,
        color = LocalColorScheme.current.textSecondary
    )
) {
    val busColor = LocalColorScheme.current
    val materialColors = MaterialTheme.colorScheme
    // Uses the default locale and time zone, and is created again on each recomposition.
    val formatter = SimpleDateFormat("HH:mm")
    // drawWithContent draws the children first and the state overlay second, so the tint also
    // covers the text.
    ConstraintLayout(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .drawWithContent(onDraw = {
                this.drawContent()
                drawStateOverlay(state, busColor, materialColors)
            })
    ) {
        val (tagsRef, numberRef, nameRef, statusRef, departureRef, arrowRef, arrivalRef, fareRef, durationRef) =
            createRefs()
        // Capability tags sit at the top right, 12dp below the top and 16dp above the status text.
        TrainCapabilities(
            modifier = Modifier.constrainAs(tagsRef) {
                top.linkTo(parent.top, 12.dp)
                bottom.linkTo(statusRef.top, 16.dp)
                end.linkTo(parent.end, 16.dp)
            },
            train = train
        )
        // The status text spans the gap between the departure and arrival times, and its centre
        // alignment places it over the arrow. It uses the alert colour whenever isNormalService()
        // is false.
        Text(
            modifier = Modifier.constrainAs(statusRef) {
                top.linkTo(tagsRef.bottom)
                bottom.linkTo(arrowRef.top)
                start.linkTo(departureRef.end, 4.dp)
                end.linkTo(arrivalRef.start, 4.dp)
                width = Dimension.fillToConstraints
            },
            style = onSurface.copy(
                color = if (train.isNormalService()) onSurface.color else LocalColorScheme.current.textAlert
            ),
            text = if (train.delayMinutes != 0) {
                // A nonzero delay takes priority, so the suspension state is shown only when
                // delayMinutes is 0.
                stringResource(ResourceIds2.DelayMinutes, train.delayMinutes)
            } else {
                when (train.suspended) {
                    TrainSearchResult.SuspendedState.Normal -> stringResource(ResourceIds2.StatusNormal)
                    TrainSearchResult.SuspendedState.Suspended -> stringResource(ResourceIds2.StatusSuspended)
                    TrainSearchResult.SuspendedState.PartialSuspended ->
                        stringResource(ResourceIds2.StatusPartialSuspended)
                }
            }
        )
        TrainName(
            modifier = Modifier.constrainAs(nameRef) {
                // The name badge is centred vertically on the arrow and placed 16dp from the start
                // edge.
                centerVerticallyTo(arrowRef)
                start.linkTo(parent.start, 16.dp)
            },
            train = train,
            expanded = expanded
        )
        // The arrow fills the space between the departure and arrival times, with an 8dp gap on
        // each side and a fixed 4dp height.
        TrainDirectionArrow(
            modifier = Modifier.constrainAs(arrowRef) {
                top.linkTo(statusRef.bottom)
                start.linkTo(departureRef.end, 8.dp)
                end.linkTo(arrivalRef.start, 8.dp)
                width = Dimension.fillToConstraints
                height = Dimension.value(4.dp)
            }
        )
        // Yields an empty string when the train has no line or the line has no short name. It is
        // appended directly to the number with no separator.
        val lineLabel = train.line?.shortNameRes?.let { stringResource(it) }.orEmpty()
        Text(
            modifier = Modifier.constrainAs(numberRef) {
                bottom.linkTo(nameRef.top, 4.dp)
                start.linkTo(nameRef.start)
                end.linkTo(nameRef.end)
            },
            text = train.number + lineLabel,
            style = onSurface3
        )
        // The fare shares the name's horizontal bounds and the duration's top edge, so it sits
        // under the name on the duration's row.
        Box(
            modifier = Modifier.constrainAs(fareRef) {
                top.linkTo(durationRef.top)
                start.linkTo(nameRef.start)
                end.linkTo(nameRef.end)
            },
            contentAlignment = Alignment.Center
        ) {
            // A literal dollar sign followed by the fare, or an empty string when the fare is
            // null.
            Text(
                text = if (train.fare != null) "$${train.fare}" else "",
                style = onOnSurface2
            )
        }
        Text(
            modifier = Modifier.constrainAs(durationRef) {
                top.linkTo(nameRef.bottom, 4.dp)
                bottom.linkTo(parent.bottom, 12.dp)
                start.linkTo(arrowRef.start, 16.dp)
                end.linkTo(arrowRef.end, 16.dp)
            },
            text = if (train.durationHours != 0L) {
                // A nonzero hour count selects the hours-and-minutes format; otherwise only
                // minutes are shown. Both formats include the station count.
                stringResource(
                    ResourceIds2.DurationHoursMinutes,
                    train.durationHours,
                    train.durationMinutes,
                    train.stationCount
                )
            } else {
                stringResource(ResourceIds2.DurationMinutes, train.durationMinutes, train.stationCount)
            },
            style = onOnSurface
        )
        // Linking both top and bottom to the arrow's bottom edge centres the time vertically on
        // that edge.
        Text(
            modifier = Modifier.constrainAs(departureRef) {
                top.linkTo(arrowRef.bottom)
                bottom.linkTo(arrowRef.bottom)
                start.linkTo(nameRef.end, 12.dp)
                end.linkTo(arrowRef.start, 8.dp)
            },
            text = formatter.format(train.getDepartureDate()),
            style = onSurface2
        )
        // The arrival time's end is aligned with the tags' end, 16dp from the parent's end.
        Text(
            modifier = Modifier.constrainAs(arrivalRef) {
                top.linkTo(arrowRef.bottom)
                bottom.linkTo(arrowRef.bottom)
                start.linkTo(arrowRef.end, 8.dp)
                end.linkTo(tagsRef.end)
            },
            text = formatter.format(train.getArrivalDate()),
            style = onSurface2
        )
    }
}

/**
 * Draws a flat line along the bottom edge and a single slanted stroke rising back from its right
 * end, forming a one-sided arrowhead.
 */
@Composable
private fun TrainDirectionArrow(
    modifier: Modifier,
    color: Color = LocalColorScheme.current.iconTint,
) {
    // create path ahead of time and then reuse
    val path = remember {
        Path()
    }
    Canvas(modifier = modifier) {
        // Example: at 4dp height with density 2 the height is 8px, and tan(30°) is about 0.577.
        // The head then starts 8 / 0.577 ≈ 13.9px left of the right edge, so with a 100px width x
        // ≈ 86.1.
        val angle = 30.0
        val height = this.size.height
        val width = this.size.width
        // x position where the slanted arrow head line reaches the top edge
        val x = width - (abs(height - 0f) / tan(Math.toRadians(angle))).toFloat()
        // The remembered path persists between draws, so it must be reset; otherwise segments from
        // earlier frames would accumulate.
        path.reset()
        path.moveTo(0f, height)
        path.lineTo(width, height)
        path.lineTo(x, 0f)
        // cornerPathEffect rounds the joint at the arrow tip with a 2dp radius.
        drawPath(
            path,
            color = color,
            style = Stroke(
                width = 2.dp.toPx(),
                pathEffect = PathEffect.cornerPathEffect(2.dp.toPx()),
            )
        )
    }
}

@Composable
private fun TrainName(
    modifier: Modifier = Modifier,
    train: TrainSearchResult,
    expanded: Boolean
) {
    val name = train.getLocalizedName(expanded)
    // The train's own colour, when present, overrides the theme primary.
    val color = if (train.color != null) Color(train.color) else LocalColorScheme.current.primary
    // A fixed 112 by 28dp box keeps the columns of every row lined up whatever the name's length.
    trainNameText(modifier.size(112.dp, 28.dp), name, color)
}

/**
 * Builds the spoken text for a row from the same fields the cell shows, reading each string
 * through the Context.
 */
private fun describeTrain(train: TrainSearchResult, context: Context, expanded: Boolean): String {
    val formatter = SimpleDateFormat("HH:mm")
    val line = train.line?.let { context.getString(it.nameRes) }.orEmpty()
    val trainTitle = context.getString(
        ResourceIds2.CommuterTrainDescription,
        train.getLocalizedName(expanded),
        formatter.format(train.getDepartureDate()),
        formatter.format(train.getArrivalDate())
    )
    // Unlike the visible status, delay and suspension are reported independently here, so a
    // delayed suspended train mentions both.
    val delayText = if (train.delayMinutes == 0) {
        context.getString(ResourceIds2.OnTime)
    } else {
        context.getString(ResourceIds2.Delayed, train.delayMinutes)
    }
    val durationText = if (train.durationHours == 0L) {
        context.getString(ResourceIds2.RuntimeMinutes, train.durationMinutes)
    } else {
        context.getString(ResourceIds2.Runtime, train.durationHours, train.durationMinutes)
    }
    val stopsText = context.getString(ResourceIds2.Stops, train.stationCount)
    // The fare is truncated to an Int before formatting; a null fare contributes an empty string.
    val fareText = train.fare?.toInt()?.let {
        context.getString(ResourceIds2.Nt, it)
    }.orEmpty()
    // Suspended and PartialSuspended both produce the same suspension message.
    val suspendedMessage = train.suspended.let {
        if (it != TrainSearchResult.SuspendedState.Normal) context.getString(ResourceIds2.Suspended) else ""
    }
    // Parts are joined in a fixed order by spaces, so empty parts leave extra spaces in the
    // string.
    return "$line ${train.number} $trainTitle  $delayText $durationText $stopsText $fareText $suspendedMessage"
}

/**
 * Fills the whole draw area with the state's overlay colour; Normal rows draw nothing.
 */
fun ContentDrawScope.drawStateOverlay(
    state: SortOrder,
    busColor: ColorScheme,
    materialColors: MaterialColorScheme
) {
    val overlay = stateStroke(state, busColor, materialColors)
    if (overlay != null) {
        drawRect(color = overlay, size = size)
    }
}
