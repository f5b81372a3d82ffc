/*
 * Draws the pass-by screen. PassbyList shows a spinner until the state holds data, then a header
 * with an info button and a lazy list of Stop rows built from the data's stops. Tapping a row
 * passes its stop to showActionDialog, and a change marked as a reorder scrolls back to the first
 * row. Stop lays out one estimate beside the route and path names.
 */
package com.quatador.mobile.client.android.abu.bus.passby

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.estimation2.EstimationText
import app.estimation2.EstimationUpdate
import app.model.Stop as BusStop
import app.resources.StringIds
import bus.theme.LocalDimens

/**
 * Routes passing the stop, one row each with its estimate; a null state means still loading.
 * After a reorder the list returns to its top.
 */
@Composable
internal fun PassbyList(
    state: State<PassByViewModel.UIData?>,
    modifier: Modifier,
    infoClick: () -> Unit,
    showActionDialog: (BusStop) -> Unit,
) {
    val data = state.value
    if (data == null) {
        Box(modifier = modifier.fillMaxSize()) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
        // Returning here skips the list state and the effect, so both are created only once data
        // has arrived.
        return
    }
    val listState = rememberLazyListState()
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes the remaining width on one line, which leaves room for the icon.
            Text(stringResource(StringIds.passbyInfo), Modifier.weight(1f), maxLines = 1, style = LocalDimens.current.defaultText)
            IconButton(onClick = infoClick) { Icon(Icons.Filled.Info, contentDescription = null) }
        }
        LazyColumn(state = listState) {
            // Each key joins route key, path id and stop id, so rows keep their identity when the
            // list is reordered; two entries with the same three values would share a key.
            itemsIndexed(data.stops, key = { _, item -> "${item.stop.routeKey}_${item.stop.pathId}_${item.stop.stopId}" }) { index, item ->
                Stop(busStop = item, isTelematicsEnabled = true, modifier = Modifier.clickable { showActionDialog(item.stop) })
                // There is no divider after the last row: with three stops, dividers follow rows 0
                // and 1 only.
                if (index != data.stops.lastIndex) HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp))
            }
        }
    }
    // Because it is keyed on data, the effect runs again for every new UIData, but only the
    // Reorder reason scrolls and other updates keep the scroll position.
    LaunchedEffect(data) {
        if (data.reason == PassByViewModel.UIData.UpdateReason.Reorder) listState.scrollToItem(0)
    }
}

/**
 * One route at the stop: its estimate, then route name and direction.
 */
@Composable
fun Stop(
    busStop: EstimationUpdate,
    isTelematicsEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val estimation = busStop.estimation
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 82 dp width keeps the names column aligned across rows, whatever the estimate
        // text.
        EstimationText(estimation.status, estimation.message, estimation.seconds, isTelematicsEnabled, Modifier.width(82.dp))
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(busStop.stop.routeName, style = LocalDimens.current.titleText)
            Text(busStop.stop.pathName, style = LocalDimens.current.bodyText)
        }
    }
}
