/*
 * Renders the nearby-directions view. `NearbyDirectionScreen` shows an empty-state view when the
 * directions payload has no pages, and otherwise hands off to `DirectionPager`. `DirectionPager`
 * builds one horizontal page per payload entry, and each page is a lazy list of header rows and
 * stop rows. Each stop row shows an estimation badge sized by the app font-size setting, the route
 * and path names, a details line and a formatted wait time. A tap on a row passes its `Stop` up
 * through the nested `onStopClicked` lambdas to the caller's callback.
 */
package app.nearby.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.R
import app.model.Stop
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel.NearbyState.Directions
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel.NearbyState.Directions.DirectionItem.Header
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel.NearbyState.Directions.DirectionItem.StopInfo
import app.settings.SettingsHelper.AppFontSize
import app.ui2.ComposeTabLayout
import app.ui2.IndicatorStyle
import app.estimation2.formatMinutesString
import bus.theme.LocalBusColors
import bus.theme.LocalBusTypography
import app.settings.SettingsHelper
import app.collections.toItemList
import theme.fontSizeOf
import com.google.accompanist.drawablepainter.rememberDrawablePainter

/**
 * Lays out an optional tab row above a pager that fills the rest of the column, with both driven
 * by one shared pager state.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DirectionPager(
        directions: Directions,
        onStopClicked: (Stop) -> Unit
) {
    Column(Modifier.background(colorResource(R.color.direction_background))) {
        // The page count is read through a lambda from `payload.size`, while the tab labels come
        // from the separate `titles` list, so the two lists are expected to line up by index.
        val pagerState = rememberPagerState(pageCount = { directions.payload.size })
        // Direction tabs
        if (directions.titles.size > 1) {
            // The tab row is composed only when there are two or more titles; with a single title
            // the page's list appears with no tabs above it.
            ComposeTabLayout(
                    tabStyle = IndicatorStyle.LegacyStyle,
                    titles = directions.titles.toItemList(),
                    pagerState = pagerState
            )
        }
        // `weight(1f)` inside the `Column` gives the pager all the height left below the tab row,
        // or the full height when there are no tabs.
        HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxHeight().weight(1f)
        ) { pageIndex: Int ->
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 4.dp)) {
                // Items are addressed by index into the current page's list; `Header` entries
                // become right-aligned titles on the surface colour, and `StopInfo` entries become
                // clickable cells.
                items(directions.payload[pageIndex].size) { index: Int ->
                    when (val item = directions.payload[pageIndex][index]) {
                        is Header ->
                                Text(
                                        modifier = Modifier.background(MaterialTheme.colorScheme.surface).padding(4.dp).fillMaxWidth(),
                                        text = item.title,
                                        color = colorResource(R.color.direction_text),
                                        textAlign = TextAlign.End,
                                        style = LocalBusTypography.current.titles
                                )
                        is StopInfo -> DirectionCell(item, { stop -> onStopClicked(stop) })
                    }
                }
            }
        }
    }
}

/**
 * Chooses between the empty state and the pager, based only on whether `payload` has any pages.
 */
@Composable
fun NearbyDirectionScreen(
        directions: Directions,
        onStopClicked: (Stop) -> Unit
) {
    // Only `payload` is checked, so a non-empty `titles` list with an empty `payload` still shows
    // the empty view.
    if (directions.payload.isEmpty()) {
        NearbyEmptyView(
                modifier = Modifier.fillMaxSize(),
                icon = R.drawable.bus_map_default,
                title = stringResource(id = R.string.not_an_active_route),
                subtitle = stringResource(id = R.string.bus_recommendation_msg)
        )
    } else {
        DirectionPager(directions = directions, onStopClicked = { stop -> onStopClicked(stop) })
    }
}

/**
 * One stop row: a fixed-width estimation badge, a gap, then a two-line text column that takes the
 * remaining width.
 */
@Composable
private fun DirectionCell(stopInfo: StopInfo, onStopClicked: (Stop) -> Unit) {
    val stop = stopInfo.stop
    // Because `padding` comes before `clickable`, the 3dp vertical padding lies outside the
    // tappable area.
    Row(
            modifier =
                    Modifier
                            .padding(vertical = 3.dp)
                            .clickable(onClick = { onStopClicked(stop) }),
            verticalAlignment = Alignment.CenterVertically) {
        Spacer(modifier = Modifier.width(4.dp))
        EstimationText(stopInfo = stopInfo)
        Spacer(modifier = Modifier.width(8.dp))
        // `weight(1f, true)` makes the text column fill exactly the width left after the badge and
        // the 4dp and 8dp spacers.
        Column(modifier = Modifier.fillMaxWidth().weight(1f, true)) {
            Spacer(modifier = Modifier.height(4.dp))
            // line 1
            Text(
                    text = "${stop.routeName} - ${stop.pathName}",
                    color = LocalBusColors.current.textPrimary,
                    fontSize = 14.sp,
                    maxLines = 1
            )
            Spacer(modifier = Modifier.height(2.dp))
            // line 2
            Row {
                // The weighted details text takes the free width of the row, which pushes the
                // wait-time text to the right edge; `maxLines = 1` keeps the row height fixed.
                Text(
                        modifier = Modifier.weight(1f, true),
                        text = stringResource(R.string.stop_route_details, stop.lat, stopInfo.span),
                        color = LocalBusColors.current.textPrimary,
                        fontSize = 14.sp,
                        maxLines = 1
                )
                // The wait time is formatted from `waitMillis` with the current context and drawn
                // at the bottom right of the second line.
                val waitTime = formatMinutesString(LocalContext.current, stopInfo.waitMillis)
                Text(
                        modifier = Modifier.align(Alignment.Bottom).padding(end = 8.dp, bottom = 6.dp),
                        text = waitTime,
                        color = LocalBusColors.current.textPrimary,
                        fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Draws the badge as a background drawable with centred text. Its width and text size both depend
 * on the font-size setting, so the two `when` blocks must be kept in step; for example, `Large`
 * gives a 120dp box with size-22 text.
 */
@Composable
private fun EstimationText(modifier: Modifier = Modifier, stopInfo: StopInfo) {
    val size = SettingsHelper(LocalContext.current).appFontSize
    // The estimation badge grows with the chosen app font size
    val boxWidth =
            when (size) {
                AppFontSize.Normal -> 80.dp
                AppFontSize.Large -> 120.dp
                AppFontSize.Huge -> 150.dp
            }
    // The height is fixed at 48dp for every font size; only the width grows.
    Box(modifier = modifier.width(boxWidth).height(48.dp), contentAlignment = Alignment.Center) {
        // The drawable for `backgroundRes` fills the whole box behind the text, and
        // `Color.Unspecified` leaves the drawable's own colours untinted.
        Icon(
                painter = rememberDrawablePainter(ContextCompat.getDrawable(LocalContext.current, stopInfo.backgroundRes)),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = Color.Unspecified
        )
        // A null `displayText` falls back to the `unknown_minutes` string; `maxLines = 1` stops
        // longer text from wrapping inside the fixed box.
        Text(
                modifier = Modifier.wrapContentSize(),
                text = stopInfo.displayText?.toString() ?: stringResource(id = R.string.unknown_minutes),
                color = colorResource(id = R.color.direction_text),
                fontSize =
                        when (size) {
                            AppFontSize.Normal -> fontSizeOf(16)
                            AppFontSize.Large -> fontSizeOf(22)
                            AppFontSize.Huge -> fontSizeOf(26)
                        },
                textAlign = TextAlign.Center,
                maxLines = 1
        )
    }
}
