/*
 * Shows a 300 dp map above a list that fills the remaining height. Both get the same places and
 * the same selection callback, and they share one camera state, so the list header can read where
 * the map is centred. Nearby searches and camera-idle reports go out through the callbacks, and
 * the results come back in as nearbyPlaces.
 */
package com.quatador.mobile.client.android.abu.bus.place

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.bus.place.PlacePickerMap
import app.bus.place.PlacePickerPlacesList
import app.collections.toItemList
import app.location.LocationHelper
import app.map.PlaceData
import app.resources2.R
import app.routeplanning.AutocompleteController
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.rememberCameraPositionState

/**
 * Map over the list of places near its centre; choosing the header returns the centre itself.
 */
@Composable
fun PlacePicker(
    nearbyPlaces: Result<List<PlaceData>>,
    loading: Boolean,
    onPlaceSelected: (PlaceData) -> Unit,
    autocompleteController: AutocompleteController,
    requestSearchNearbyPlace: (LatLng) -> Unit,
    onMapCameraIdle: (Projection, CameraPosition) -> Unit,
) {
    // This block runs only when the state is first remembered, so later recompositions keep the
    // user's panning. The start is the last known fix, or the helper's default, at zoom 16.
    val cameraState = rememberCameraPositionState {
        val start = LocationHelper.getLastLocationOrDefault()
        position = CameraPosition.fromLatLngZoom(LatLng(start.latitude, start.longitude), 16f)
    }
    // A failed result gives an empty list, the same as finding no places.
    val places = nearbyPlaces.getOrNull().orEmpty().toItemList()
    Column {
        PlacePickerMap(
            300.dp, cameraState, loading, places, onMapCameraIdle, onPlaceSelected,
            autocompleteController, requestSearchNearbyPlace,
        )
        PlacePickerPlacesList(
            Modifier.weight(1f),
            stringResource(R.string.place_picker_current_place),
            loading,
            places,
            { onPlaceSelected(PlaceData(location = cameraState.position.target)) },
            onPlaceSelected,
            autocompleteController,
        )
    }
}
