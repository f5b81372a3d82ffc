/*
 * Lays out the top of a directions screen in Compose. It stacks a row holding a swap button,
 * origin and destination place inputs and a search button above a row of date, time, options and a
 * share action that can slide in. The composable keeps no state of its own: every value comes in
 * as a parameter and every tap is passed out through a callback. The isAnyRequestOrSheetOpen flag
 * both narrows the second row's weights and decides whether share is shown.
 */
package directions.ui

import app.util3.yi13nSend
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.quatador.mobile.client.android.abu.bus.directions.DirectionsActivity
import app.place.PlaceView
import app.place.SelectedPlace
import res.R
import theme.fontSizeOf
import app.map.PlaceActionListener
import app.analytics2.SpaceId

@Composable
fun DirectionScreenHeader(
    srcPlaceData: SelectedPlace,
    dstPlaceData: SelectedPlace,
    srcPlaceViewYi13nSender: PlaceActionListener,
    dstPlaceViewYi13nSender: PlaceActionListener,
    time: Long,
    spaceId: SpaceId,
    isAnyRequestOrSheetOpen: Boolean,

    onFetchNavigationClick: () -> Unit,
    onShareClick: () -> Unit,
    showDateSelectDialog: () -> Unit,
    showTimeSelectDialog: () -> Unit,
    showOptionDialog: () -> Unit,

    requestSwapSrcAndDst: () -> Unit,
    requestUpdateSrcPlace: (place: SelectedPlace?) -> Unit,
    requestUpdateDstPlace: (place: SelectedPlace?) -> Unit,
) {
    // The surface colour is applied to the whole header, so both rows sit on one background.
    Column(
        Modifier
            .background(color = MaterialTheme.colorScheme.surface)
    ) {
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(3.dp))
            // The analytics event tagged with spaceId is sent before requestSwapSrcAndDst runs, so
            // the event is recorded whatever the swap callback then does.
            IconButton(
                onClick = {
                    yi13nSend("route_planning_swap") { setSpaceId(spaceId) }
                    requestSwapSrcAndDst()
                },
                modifier = Modifier,
            ) {
                Icon(Icons.Filled.SwapVert, contentDescription = null)
            }
            Spacer(Modifier.width(3.dp))
            // Origin and destination inputs
            Column(Modifier.weight(1f)) {
                // Both inputs share the same hint and a 36dp height. A change flows back through
                // requestUpdateSrcPlace, whose parameter is nullable, so the view can report a
                // null place.
                PlaceView(
                    Modifier.height(36.dp),
                    stringResource(R.string.directions_start_place),
                    stringResource(R.string.directions_place_hint),
                    false,
                    srcPlaceData,
                    srcPlaceViewYi13nSender,
                    requestUpdateSrcPlace,
                )
                Spacer(Modifier.height(8.dp))
                PlaceView(
                    Modifier.height(36.dp),
                    stringResource(R.string.directions_end_place),
                    stringResource(R.string.directions_place_hint),
                    false,
                    dstPlaceData,
                    dstPlaceViewYi13nSender,
                    requestUpdateDstPlace,
                )
                // This spacer leaves an 8dp gap under the destination input before the second row
                // starts.
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.width(3.dp))
            // Like the swap button, this sends its tagged event first and then asks the caller to
            // fetch directions.
            IconButton(
                onClick = {
                    yi13nSend("route_planning_search") { setSpaceId(spaceId) }
                    onFetchNavigationClick()
                },
                modifier = Modifier,
            ) {
                Icon(Icons.Filled.Search, contentDescription = null)
            }
            Spacer(Modifier.width(3.dp))
        }
        // Date, time, options and share actions
        Row(
            Modifier.height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copying LocalTextStyle.current keeps every inherited property except colour, size
            // and alignment. All four texts in this row share the result.
            val textStyle = LocalTextStyle.current.copy(
                color = Color.Blue,
                fontSize = fontSizeOf(16),
                textAlign = TextAlign.Left,
            )
            // When the flag is false, date, time and options split the row 5:3:3. When it is true,
            // they take 4:2:2 and share takes 2, so date gets 4 of 10 parts and each other item
            // gets 2.
            val dateWeight = if (!isAnyRequestOrSheetOpen) 5f else 4f
            val itemWeight = if (!isAnyRequestOrSheetOpen) {
                3f
            } else {
                2f
            }
            // The click modifier comes after weight, so the whole weighted cell is tappable, not
            // just the drawn text.
            Text(
                DirectionsActivity.dateFormat.format(time),
                Modifier
                    .weight(dateWeight)
                    .clickable { showDateSelectDialog() },
                style = textStyle,
            )
            Text(
                DirectionsActivity.timeFormat.format(time),
                Modifier
                    .weight(itemWeight)
                    .clickable { showTimeSelectDialog() },
                style = textStyle,
            )
            Text(
                stringResource(R.string.directions_option),
                Modifier
                    .weight(itemWeight)
                    .clickable { showOptionDialog() },
                style = textStyle,
            )
            // Density is needed to turn 40dp into pixels for the slide offset. At density 2.0 the
            // offset is -80px, which starts share one full row height above its place.
            val density = LocalDensity.current
            // The share action slides in from above when it becomes visible
            AnimatedVisibility(
                visible = isAnyRequestOrSheetOpen,
                modifier = Modifier.weight(itemWeight),
                enter = slideInVertically(
                    spring(
                        dampingRatio = 0.6f,
                        stiffness = 400f,
                        visibilityThreshold = IntOffset.VisibilityThreshold,
                    )
                ) { -density.run { 40.dp.roundToPx() } },
            ) {
                // Here clickable sits on the text inside the animated cell, so only the text's own
                // bounds respond to taps, unlike the other three items.
                Text(
                    stringResource(R.string.directions_share),
                    Modifier.clickable { onShareClick() },
                    style = textStyle,
                )
            }
        }
    }
}
