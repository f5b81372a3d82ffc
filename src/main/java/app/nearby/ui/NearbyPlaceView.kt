/*
 * Shows the source and destination place rows of the nearby screen. Each public composable draws
 * nothing when the place is null, picks its own localized title and subtitle, and hands off to a
 * private NearbyPlaceView that puts PlaceView in a 36 dp high box inset 16 dp on each side. Only
 * the source row takes an isSource flag, which becomes PlaceView's enabled argument, while the
 * destination row always passes false.
 */
package app.nearby.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.map.PlaceActionListener
import app.place.PlaceView
import app.place.SelectedPlace
import app.resources2.ResourceIds2

@Composable
fun NearbyDstPlaceView(
    place: SelectedPlace?,
    yi13nSender: PlaceActionListener,
    onPlaceUpdated: (SelectedPlace) -> Unit,
) {
    // A null place emits nothing, so no row takes up space in the layout.
    if (place != null) {
        NearbyPlaceView(
            title = stringResource(id = ResourceIds2.nearby_dst_place_title),
            subtitle = stringResource(id = ResourceIds2.nearby_dst_place_subtitle),
            isSource = false,
            place = place,
            yi13nSender = yi13nSender,
            onPlaceUpdated = onPlaceUpdated,
        )
    }
}

@Composable
private fun NearbyPlaceView(
    title: String,
    subtitle: String,
    isSource: Boolean = false,
    place: SelectedPlace = SelectedPlace.CurrentLocation,
    yi13nSender: PlaceActionListener,
    onPlaceUpdated: (SelectedPlace) -> Unit,
) {
    // The fixed 36 dp height keeps both rows the same size, and the content is centred vertically
    // at the start edge.
    Box(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .height(36.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        PlaceView(
            headerText = title,
            hintText = subtitle,
            enabled = isSource,
            selectedPlace = place,
            listener = yi13nSender,
            onPlaceUpdated = onPlaceUpdated,
        )
    }
}

@Composable
fun NearbySrcPlaceView(
    place: SelectedPlace?,
    yi13nSender: PlaceActionListener,
    isSource: Boolean,
    onPlaceUpdated: (SelectedPlace) -> Unit,
) {
    // As with the destination row, a null place draws nothing, but here the caller decides the
    // enabled state through isSource.
    if (place != null) {
        NearbyPlaceView(
            title = stringResource(id = ResourceIds2.nearby_src_place_title),
            subtitle = stringResource(id = ResourceIds2.nearby_src_place_subtitle),
            isSource = isSource,
            place = place,
            yi13nSender = yi13nSender,
            onPlaceUpdated = onPlaceUpdated
        )
    }
}
