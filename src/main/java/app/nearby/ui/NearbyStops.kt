/*
 * Shows nearby stops as a scrolling list of clickable cells, each with the stop name and its route
 * names, or an empty-state view when there are none. A click on a cell passes that cell's location
 * back through the callback.
 */
package app.nearby.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.model.TheLocation
import com.quatador.mobile.client.android.abu.bus.nearby.viewmodel.NearbyViewModel
import app.resources2.ColorResources
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import bus.theme.LocalDimens

@Composable
fun NearbyStops(modifier: Modifier = Modifier, nearby: NearbyViewModel.NearbyState.Locations, onNearbyStopsClick: (TheLocation) -> Unit) {

    val locations = nearby.locations

    // The modifier is applied only to the empty-state view, not to the list.
    if (locations.isNotEmpty()) {
        LazyColumn {
            // Cells are addressed by index without keys, so items are tracked by position across
            // recompositions.
            items(locations.size) { arrindex ->
                NearbyCell(item = locations[arrindex], onNearbyStopsClick)
            }
        }
    } else {
        NearbyEmptyView(modifier.fillMaxSize(), ResourceIds.nearbyEmptyIcon, stringResource(id = ResourceIds2.nearbyEmptyMessage))
    }
}

@Composable
private fun NearbyCell(item: TheLocation, onClick : (TheLocation) -> Unit) {
    // The whole column is clickable, so tapping either the name or the route line reports the
    // item.
    Column(modifier = Modifier
        .padding(4.dp)
        .clickable(onClick = { onClick(item) })) {
        Text(
            text = item.name,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(4.dp),
            style = LocalDimens.current.titleText
        )
        Text(
            text = item.routes.joinToString(",", transform = { r -> r.routeName } ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp),
            color = colorResource(id = ColorResources.routeListText),
            style = LocalDimens.current.bodyText
        )
    }
}
