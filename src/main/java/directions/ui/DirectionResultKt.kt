package directions.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.R
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.joanzapata.iconify.fonts.IoniconsIcons
import com.joanzapata.iconify.fonts.MaterialIcons
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsViewModel.DirectionRoute
import com.quatador.mobile.client.android.abu.bus.model.DirectionResponse
import icons.IconifyIcon
import kotlinx.collections.immutable.ImmutableList
import maps.MapElement
import bus.theme.LocalBusColors
import app.bus.theme.LocalTextSizes
import bus.theme.textStyles
import theme.textSp

@Composable
fun DirectionResult(
    routes: ImmutableList<DirectionRoute>,
    onMapDirectionClicked: (place: ImmutableList<MapElement>) -> Unit,
    onRouteClick: (mapElements: ImmutableList<MapElement>, routes: ImmutableList<String>) -> Unit
) =
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        // Items are built by index. The run block then exposes the route's properties (timeRange,
        // mapElements, steps and so on) without a qualifier.
        items(routes.size) { routeInx ->
            routes[routeInx].run {
                val routeModifier = Modifier
                    .fillMaxWidth()
                Column(routeModifier) {
                    Spacer(Modifier.height(8.dp))
                    // Tapping the header passes the whole route's map elements, not any single
                    // step's.
                    DirectionRouteInfo(timeRange()) { onMapDirectionClicked(mapElements) }
                    Spacer(Modifier.height(6.dp))
                    DirectionRouteAddress(startAddress)

                    // Every step row receives the route-wide map elements together with that
                    // step's own items. DirectionRouteStep decides whether the row reacts to taps
                    // at all.
                    steps.forEach { step ->
                        DirectionRouteStep(step) { onRouteClick(mapElements, step.items) }
                    }

                    DirectionRouteAddress(endAddress)

                    DirectionRouteFooter(copyrights, fare)
                }
            }
        }
    }

@Composable
private fun DirectionRouteInfo(routeName: String, onMapDirectionClicked: () -> Unit) {
    // clickable is applied to the full-width row, so the whole header line, not just the icon, is
    // the tap target for opening the map.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onMapDirectionClicked() }
            .padding(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = routeName,
            color = colorResource(id = R.color.primary),
            fontSize = textSp(20),
            textAlign = TextAlign.Center,
        )
        // The weighted spacer takes up the leftover width, which pushes the bordered icon to the
        // end edge.
        Spacer(Modifier.weight(1f))
        Box(
            Modifier.border(1.dp, colorResource(id = R.color.primary), CircleShape)
        ) {
            IconifyIcon(
                Modifier
                    .padding(4.dp)
                    .size(28.dp),
                MaterialIcons.md_directions,
                colorResource(id = R.color.primary),
                ""
            )
        }
    }
}

@Composable
private fun DirectionRouteAddress(address: String) {
    Row {
        Spacer(modifier = Modifier.width(2.dp))
        IconifyIcon(
            Modifier
                .size(24.dp)
                .padding(end = 4.dp),
            IoniconsIcons.ion_android_pin,
            colorResource(id = R.color.icon_tint),
            ""
        )
        Spacer(modifier = Modifier.width(2.dp))
        // Long addresses are cut to one line.
        Text(
            text = address,
            color = colorResource(id = R.color.text_primary),
            fontSize = textSp(16),
            maxLines = 1,
            style = LocalTextSizes.current.body.copy(fontFamily = textStyles),
        )
    }
}

@Composable
private fun DirectionRouteFooter(copyrights: String, routeFare: DirectionResponse.Routes.Fare?) {
    // A null fare makes all three values null. That falls through to the empty-text branch, but
    // the footer row still renders.
    val routeFareInfo = routeFare?.value
    val routeFareCurrency = routeFare?.currency
    val routeFareText = routeFare?.text
    val fareText =
        if (routeFareCurrency == "TWD") {
            stringResource(id = R.string.fare, "$${routeFareInfo}")
        } else if (routeFareCurrency != null && routeFareText != null) {
            stringResource(
                id = R.string.fare,
                routeFareCurrency + routeFareText
            )
        } else {
            ""
        }

    Row {
        Text(
            modifier = Modifier.padding(top = 12.dp, end = 8.dp),
            text = fareText,
            fontSize = 14.sp,
            color = LocalBusColors.current.primary
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            modifier = Modifier.align(Alignment.Bottom),
            text = copyrights,
            fontSize = textSp(10),
            color = colorResource(id = R.color.text_secondary),
        )
    }
}

@Composable
private fun DirectionRouteStep(routeStep: DirectionRoute.RouteStep, onRouteClick: () -> Unit) {
    // The map can only be opened when every map element has a matching route.
    val canClickMap: Boolean =
        routeStep.routes.isNotEmpty() && routeStep.routes.size == routeStep.items.size

    val context = LocalContext.current
    // When the step is not clickable, a plain Modifier is used, so the row gets neither the click
    // handler nor the highlight background.
    val background = if (canClickMap) {
        Modifier
            .clickable { onRouteClick() }
            .background(colorResource(id = R.color.route_step_bg))
    } else Modifier
    background.fillMaxWidth()

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The connector line drawable is drawn at a fixed 24 by 44 dp. Color.Unspecified keeps the
        // drawable's own colors instead of tinting it.
        Icon(
            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.route_step_line)),
            contentDescription = null,
            modifier = Modifier
                .width(24.dp)
                .height(44.dp),
            tint = Color.Unspecified,
        )
        // The click and background go only on this inner row, so the connector line to its left is
        // never a tap target.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = background) {
            // The icon and its color resource come from the step itself, so each kind of step
            // supplies its own look.
            IconifyIcon(
                Modifier.size(24.dp),
                routeStep.icon,
                colorResource(id = routeStep.iconColorRes),
                null
            )

            Spacer(modifier = Modifier.width(4.dp))
            val summary = routeStep.formatStepSummaryText(context)
            // Up to two lines are shown, which fits a NoTransit summary followed by its detail
            // line.
            Text(
                text = summary,
                color = colorResource(id = R.color.text_primary),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
            )
            Spacer(modifier = Modifier.weight(1f))
            // The exit icon appears only on rows that accept taps, marking which steps open the
            // map.
            if (canClickMap) {
                IconifyIcon(
                    Modifier.size(24.dp),
                    IoniconsIcons.ion_android_exit,
                    colorResource(id = R.color.primary),
                    ""
                )
            }
        }
    }
}

/**
 * Builds the one-block text shown in a step row.
 */
fun DirectionRoute.RouteStep.formatStepSummaryText(
    context: Context
): String {
    // For a transit step, transportation, stop count, duration and departure and arrival stop
    // names are passed to the resource in that order, so the placeholders in the resource must
    // match that order.
    return when (this) {
        is DirectionRoute.RouteStep.Transit -> {
            context.getString(
                R.string.transit_step_summary,
                transportation,
                stopCount,
                duration,
                departureStopName,
                arrivalStopName,
            )
        }

        is DirectionRoute.RouteStep.NoTransit -> {
            // For a non-transit step, an empty detail yields just the summary. Otherwise the
            // detail goes on a second line.
            if (detail.isNotEmpty()) "${summary}\n${detail}" else summary
        }
    }
}

/**
 * Mirrors formatStepSummaryText, but a transit step uses the separate detail resource with the
 * same five arguments.
 */
fun DirectionRoute.RouteStep.formatStepDetail(
    context: Context
): String {
    return when (this) {
        is DirectionRoute.RouteStep.Transit -> {
            context.getString(
                R.string.transit_step_detail,
                transportation,
                stopCount,
                duration,
                departureStopName,
                arrivalStopName,
            )
        }

        is DirectionRoute.RouteStep.NoTransit -> {
            // Here the detail line is indented by three spaces, for example "Walk" and "200 m"
            // become "Walk\n   200 m".
            if (detail.isNotEmpty()) "${summary}\n   ${detail}" else summary
        }
    }
}
