/*
 * Renders a scrollable list of trackers in Compose, with an empty-state fallback and one inline ad
 * banner. TrackerList chooses between the empty views and a LazyColumn, and TrackerCell draws each
 * row. TrackerCell turns the tracker's action status into a label, a second line and a background
 * colour. A row click passes that row's TrackerModel back through onClick, and an empty state that
 * requires login calls requestValidateAccount. The ad view is read from its State during
 * composition and placed at one index in the list.
 */
package app.tracker2

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.quatador.mobile.client.android.abu.bus.ads.AdBannerView
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView
import com.quatador.mobile.client.android.transit.bus.ui.view.BusEmptyViewContent
import com.quatador.mobile.client.android.transit.bus.ui.view.StateEmptyView
import app.resources2.ColorResources
import app.resources2.ResourceIds2
import app.resources2.ResourceIds
import app.tracker.ui.TrackerModel
import app.milavia.TrackerStatus
import bus.theme.BusTheme
import bus.theme.textDp
import kotlinx.collections.immutable.ImmutableList
import kotlin.math.min

@Composable
private fun TrackerCell(tracker: TrackerModel, onTrackerClick: (TrackerModel) -> Unit) {
    val context = LocalContext.current

    // START shows the inactive label only when routeName is empty. A START with a route falls
    // through to the else branch, as every other unlisted status does. STOP, TIMEOUT and OFFLINE
    // each show a fixed string, an empty second line and the inactive colour.
    val (name, _name, color) = if (tracker.trackerAction == TrackerStatus.START && tracker.routeName.length == 0) {
        Triple(context.getString(ResourceIds2.tracker_status_start), "", colorResource(ColorResources.tracker_status_inactive))
    } else if (tracker.trackerAction == TrackerStatus.STOP) {
        Triple(context.getString(ResourceIds2.tracker_status_stop), "", colorResource(ColorResources.tracker_status_inactive))
    } else if (tracker.trackerAction == TrackerStatus.TIMEOUT) {
        Triple(context.getString(ResourceIds2.tracker_status_timeout), "", colorResource(ColorResources.tracker_status_inactive))
    } else if (tracker.trackerAction == TrackerStatus.OFFLINE) {
        Triple(context.getString(ResourceIds2.tracker_status_offline), "", colorResource(ColorResources.tracker_status_inactive))
    } else {
        // For example, routeName "12" and pathName "North" give "12 - North", with stopName on the
        // second line and the theme's onSurface colour.
        Triple(tracker.routeName + " - " + tracker.pathName, tracker.stopName, MaterialTheme.colorScheme.onSurface)
    }

    // IntrinsicSize.Max makes the row as tall as its tallest child, so fillMaxHeight on the bus id
    // box stretches it to the height of the text column.
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(IntrinsicSize.Max)
            .padding(4.dp)
            .clickable {
                onTrackerClick(tracker)
            },
    ) {
        // A fixed 80dp strip that keeps busId centred both ways, whatever the row height.
        Box(
            modifier = Modifier.background(colorResource(ColorResources.tracker_bus_id_background))
                .width(80.dp)
                .fillMaxHeight(),
        ) {
            Text(
                text = tracker.busId,
                modifier = Modifier.align(Alignment.Center),
                color = colorResource(ColorResources.tracker_text_primary),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
            )
        }
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            // The background is applied before the padding, so the status colour also fills the
            // padded area around the texts.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(color)
                    .padding(4.dp),
            ) {
                Text(
                    text = "${tracker.alias} ${tracker.updateTime}",
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = colorResource(ColorResources.tracker_text_primary),
                    fontSize = 20.textDp,
                )
                Text(
                    text = name,
                    color = colorResource(ColorResources.tracker_text_secondary),
                    fontSize = 16.textDp,
                )
                // This Text is composed with its top padding even when the string is empty.
                Text(
                    text = _name,
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(ColorResources.tracker_text_secondary),
                    fontSize = 16.textDp,
                )
            }
        }
    }
}

@Composable
fun TrackerList(
    modifier: Modifier = Modifier,
    items: ImmutableList<TrackerModel>?,
    ad: State<AdBannerView?>,
    emptyState: BusEmptyView.State?,
    requestValidateAccount: () -> Unit,
    onClick: (TrackerModel) -> Unit
) {
    // A null list and an empty list both lead to the empty content, never to an empty LazyColumn.
    if (items.isNullOrEmpty()) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            // A supplied emptyState takes priority over the default tracker icon and messages.
            if (emptyState != null) {
                StateEmptyView(
                    modifier = Modifier.fillMaxSize(),
                    state = emptyState,
                ) {
                    // Clicks on the empty view only call requestValidateAccount when the lambda's
                    // argument has requiresLogin set. Otherwise they do nothing here.
                    if (it.requiresLogin) {
                        requestValidateAccount()
                    }
                }
            } else {
                BusEmptyViewContent(
                    modifier = Modifier.fillMaxSize(),
                    iconRes = ResourceIds.tracker_empty_icon,
                    title = stringResource(ResourceIds2.tracker_empty_title),
                    subtitle = stringResource(ResourceIds2.tracker_empty_message),
                )
            }
        }
    } else {
        // Reading value here ties this composition to the State, so a new or cleared banner
        // recomposes the list.
        val validAd = ad.value
        // The ad goes after the third item, or after the last one in shorter lists
        val validAdIndex = min(items.lastIndex, 2)
        LazyColumn(
            modifier = modifier,
        ) {
            itemsIndexed(
                items,
                key = { i, item -> i.toString() },
            ) { i: Int, item: TrackerModel ->
                TrackerCell(item) { onClick(it) }
                // With 5 items, validAdIndex is min(4, 2) = 2, so the ad follows the third row.
                // With 2 items it is min(1, 2) = 1, the last row. The ad belongs to that row's
                // item, so it scrolls with that row.
                if (validAd != null && i == validAdIndex) {
                    // The factory runs when the AndroidView enters composition, and it hands back
                    // the same view instance each time rather than creating a new one.
                    AndroidView(
                        factory = { context: Context ->
                            // Detach the ad view from a previous parent before attaching it again
                            (validAd.parent as? ViewGroup)?.removeView(validAd)
                            validAd
                        },
                        modifier = Modifier.padding(4.dp),
                    )
                }
            }
        }
    }
}
