/*
 * Shows a fixed-height Google map for picking a place, with place markers, a pin at the centre, a
 * pill button for searching the visible area and a button for returning to the user's location.
 * Taps on POIs and markers, and the location button, write a LatLng into selectedLatLng as a
 * one-shot camera request. A LaunchedEffect animates the camera to that LatLng once the map has
 * loaded and then clears it. When the camera comes to rest, the first position starts a nearby
 * search at once. Later positions only set mapMoved when they are over 500 m from the last
 * searched point, which shows the search button; pressing it searches at the camera target and
 * resets the flag.
 */
package app.bus.place

import android.location.Location
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.bus.ui.BusComposeMap
import app.collections.ItemList
import app.location.LocationHelper
import app.map.PlaceData
import app.resources2.R
import app.routeplanning.AutocompleteController
import app.util3.drawablePainter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PointOfInterest
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Marker as ComposeMarker
import com.quatador.mobile.client.android.abu.bus.place.getTargetLatLng

/**
 * All UI state is remembered here and passed as MutableState to the private handlers below, which
 * change it without holding any state of their own. lastSearchLatLng is the reference point for
 * the 500 m check. mapMoved and cameraMoving together decide whether the search button shows.
 */
@Composable
fun PlacePickerMap(mapHeight: Dp, cameraState: CameraPositionState, hideSearchButton: Boolean, visiblePlaces: ItemList<PlaceData>, onMapCameraIdle: (Projection, CameraPosition) -> Unit, onPlaceClicked: (PlaceData) -> Unit, autocomplete: AutocompleteController? = null, requestSearchNearbyPlace: (LatLng) -> Unit) {
    val mapLoaded = remember { mutableStateOf(false) }
    val selectedLatLng: MutableState<LatLng?> = remember { mutableStateOf<LatLng?>(null) }
    val cameraMoving = remember { mutableStateOf(false) }
    val cameraCenter: MutableState<LatLng?> = remember { mutableStateOf<LatLng?>(null) }
    val lastSearchLatLng: MutableState<LatLng?> = remember { mutableStateOf<LatLng?>(null) }
    val mapMoved = remember { mutableStateOf(false) }
    // Reading the value here makes it a key of the effect below, so each new request restarts it.
    // The effect's own reset to null restarts it as well, but that run finds no request and does
    // nothing.
    val cameraCenterState = selectedLatLng.value
    // Moves the camera to the selected location once the map has loaded.
    LaunchedEffect(cameraCenterState, mapLoaded.value) {
        val requestedLatLng = selectedLatLng.value
        if (mapLoaded.value && requestedLatLng != null) {
            val newLatLng = CameraUpdateFactory.newLatLng(requestedLatLng)
            // animate suspends for the 400 ms animation. If the key changes meanwhile, this
            // coroutine is cancelled and the newer target is handled by the restarted effect.
            // Clearing the request afterwards lets the same LatLng be requested again later.
            cameraState.animate(newLatLng, 400)
            selectedLatLng.value = null
        }
    }
    Column {
        Box(modifier = Modifier.fillMaxWidth().height(mapHeight)) {
            val uiSettings = MapUiSettings(compassEnabled = true, myLocationButtonEnabled = true, rotationGesturesEnabled = true, zoomControlsEnabled = false, zoomGesturesEnabled = true)
            BusComposeMap(
                modifier = Modifier.fillMaxSize(),
                uiSettings = uiSettings,
                cameraPositionState = cameraState,
                onMapLoaded = { mapLoaded.value = true },
                onPOIClick = { poi -> onPoiClick(onPlaceClicked, selectedLatLng, autocomplete, poi) },
                onCameraMoveStarted = { onCameraMoveStarted(cameraMoving) },
                onCameraIdle = { projection, cameraPosition -> onCameraMove(onMapCameraIdle, cameraMoving, lastSearchLatLng, requestSearchNearbyPlace, mapMoved, cameraCenter, projection, cameraPosition) },
            ) {
                // Every place gets a plain, non-highlighted marker, and null entries are skipped
                // inside PlaceMarker.
                for (place in visiblePlaces) {
                    PlaceMarker(
                        place = place,
                        highlighted = false,
                        onMarkerClick = { onMarkerClick(it, selectedLatLng, autocomplete, onPlaceClicked) },
                    )
                }
            }
            // Visible only when the caller allows it, the camera is at rest and the last resting
            // position was more than 500 m from the last search. The click runs onCameraIdle,
            // which searches at the current camera target.
            SearchNearbyPlaceButton(
                modifier = Modifier.padding(top = 4.dp).align(Alignment.TopCenter),
                hidden = hideSearchButton || cameraMoving.value || !mapMoved.value,
                onClick = { onCameraIdle(cameraState, autocomplete, mapLoaded, requestSearchNearbyPlace, lastSearchLatLng, mapMoved) },
            )
            // The pin is fixed at the centre of the map, which is the camera target that searches
            // use. Color.Unspecified keeps the drawable's own colours.
            Icon(
                painter = drawablePainter(R.drawable.map_center_pin),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center),
                tint = Color.Unspecified,
            )
            BackToCurrentLocationButton(
                modifier = Modifier.align(Alignment.BottomEnd),
                onClick = { onMyLocationClick(autocomplete, selectedLatLng) },
            )
        }
    }
}

/**
 * place.location must be non-null, since it is force-unwrapped. A highlighted marker uses the
 * highlighted drawable and zIndex 2, so it draws above normal markers at zIndex 1.
 */
@Composable
private fun PlaceMarker(place: PlaceData?, selected: Boolean = false, highlighted: Boolean, onMarkerClick: (Marker) -> Unit) {
    if (place == null) {
        return
    }
    MarkerOptions().position(place.location!!).title(place.placeName).draggable(false).visible(true)
    val vRes: Int
    if (highlighted) {
        vRes = R.drawable.place_marker_highlighted
    } else {
        vRes = R.drawable.place_marker
    }
    val markerState = MarkerState(place.location!!)
    val place1 = place.placeName
    val iconDescriptor = BitmapDescriptorFactory.fromResource(vRes)
    val zIndex2 = if (highlighted) 2f else 1f
    // The tag carries the PlaceData back to onMarkerClick. Markers without a MarkerData are
    // ignored there.
    val tag = MarkerData(place, selected)
    // Returning true from onClick consumes the tap, so the map's default marker handling does not
    // run. The camera move comes from selectedLatLng instead.
    ComposeMarker(
        state = markerState,
        draggable = false,
        icon = iconDescriptor,
        tag = tag,
        title = place1,
        visible = true,
        zIndex = zIndex2,
        onClick = { marker ->
            onMarkerClick(marker)
            true
        },
    )
}

@Composable
private fun SearchNearbyPlaceButton(modifier: Modifier, hidden: Boolean, onClick: () -> Unit) {
    // Fades in and out over 200 ms, and the button is removed from layout once it is hidden.
    AnimatedVisibility(
        visible = !hidden,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(200)),
        exit = fadeOut(animationSpec = tween(200)),
    ) {
        val buttonHeight = 32
        // A corner radius equal to the 32 dp height gives fully rounded ends. The shadow is drawn
        // with the same shape, so it matches the clipped outline.
        val shape = RoundedCornerShape(buttonHeight.dp)
        Button(
            onClick = onClick,
            modifier = Modifier.height(buttonHeight.dp).shadow(1.dp, shape).clip(shape),
            shape = RoundedCornerShape(buttonHeight.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFFF88463)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        ) {
            Text(text = stringResource(R.string.search_this_area))
        }
    }
}

@Composable
private fun BackToCurrentLocationButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Circular 48 dp button inset from the bottom-end corner. Its bottom margin comes from a
    // dimension resource.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .padding(end = 16.dp, bottom = dimensionResource(R.dimen.current_location_button_bottom_margin))
            .shadow(3.dp, CircleShape)
            .size(48.dp),
    ) {
        Icon(painter = drawablePainter(R.drawable.ic_my_location), contentDescription = null)
    }
}

/**
 * Converts to android.location.Location only to use distanceTo, which gives the distance in metres
 * between two points.
 */
private fun toLocation(latLng: LatLng, provider: String = ""): Location {
    val location = Location(provider);
    location.setLatitude(latLng.latitude);
    location.setLongitude(latLng.longitude);
    return location;
}

/**
 * Starts a nearby search at the point and records it as the new reference for the 500 m check.
 * Clearing mapMoved hides the search button until the camera moves far enough away again.
 */
private fun onLocationSelected(requestSearchNearbyPlace: (LatLng) -> Unit, lastSearchLatLng: MutableState<LatLng?>, mapMoved: MutableState<Boolean>, currentTargetLocation: LatLng) {
    requestSearchNearbyPlace.invoke(currentTargetLocation);
    lastSearchLatLng.value = currentTargetLocation;
    mapMoved.value = false;
}

/**
 * Builds a PlaceData from the POI's name, id and position, queues a camera move to it, and reports
 * it to the caller after notifying autocomplete.
 */
private fun onPoiClick(onPlaceClicked: (PlaceData) -> Unit, selectedLatLng: MutableState<LatLng?>, autocomplete: AutocompleteController?, poi: PointOfInterest) {
    selectedLatLng.value = poi.latLng;
    val schemes = PlaceData.builder().setPlaceName(poi.name).setPlaceId(poi.placeId).setLocation(poi.latLng).build();
    if (autocomplete != null) {
        autocomplete.trackSpotMapPoi();
    }
    onPlaceClicked.invoke(schemes);
}

/**
 * Runs when the search button is pressed. The search happens only if the map has loaded and the
 * projection exposes a visible region; the region is only checked for null, and the search point
 * is the camera target. autocomplete.onCameraIdle is called whether or not a search ran.
 */
private fun onCameraIdle(cameraState: CameraPositionState, autocomplete: AutocompleteController?, mapLoaded: MutableState<Boolean>, requestSearchNearbyPlace: (LatLng) -> Unit, lastSearchLatLng: MutableState<LatLng?>, mapMoved: MutableState<Boolean>) {
    val currentTargetLocation = cameraState.projection?.visibleRegion?.latLngBounds;
    if (mapLoaded.value && currentTargetLocation != null) {
        val position = cameraState.position.target;
        onLocationSelected(requestSearchNearbyPlace, lastSearchLatLng, mapMoved, LatLng(position.latitude, position.longitude));
    }
    if (autocomplete != null) {
        autocomplete.onCameraIdle();
    }
}

private fun onCameraMoveStarted(cameraMoving: MutableState<Boolean>) {
    cameraMoving.value = true;
}

/**
 * Runs each time the camera comes to rest. Example: after a search at A, resting 300 m from A sets
 * mapMoved false and resting 800 m away sets it true. Distances are always measured from the last
 * search, not the previous resting point, so several small pans add up. The resting position is
 * always forwarded to onMapCameraIdle.
 */
private fun onCameraMove(onMapCameraIdle: (Projection, CameraPosition) -> Unit, cameraMoving: MutableState<Boolean>, lastSearchLatLng: MutableState<LatLng?>, requestSearchNearbyPlace: (LatLng) -> Unit, mapMoved: MutableState<Boolean>, cameraCenter: MutableState<LatLng?>, projection: Projection, mapCameraPosition: CameraPosition) {
    cameraMoving.value = false;
    val selectedLatLng = mapCameraPosition.getTargetLatLng();
    val previousStartLatLng = lastSearchLatLng.value;
    // No search has run yet, so the first resting position is searched automatically, without the
    // button.
    if (previousStartLatLng == null) {
        onLocationSelected(requestSearchNearbyPlace, lastSearchLatLng, mapMoved, selectedLatLng);
    } else {
        // Offer a new search once the camera is more than 500 m away from the last searched location.
        mapMoved.value = toLocation(previousStartLatLng).distanceTo(toLocation(selectedLatLng)) > 500f;
    }
    cameraCenter.value = selectedLatLng;
    onMapCameraIdle.invoke(projection, mapCameraPosition);
}

/**
 * Notifies autocomplete, then queues a camera move to the location returned by
 * LocationHelper.getLastLocationOrDefault.
 */
private fun onMyLocationClick(autocomplete: AutocompleteController?, selectedLatLng: MutableState<LatLng?>) {
    if (autocomplete != null) {
        autocomplete.onMyLocation();
    }
    val defaultOrFetchLocation = LocationHelper.getLastLocationOrDefault();
    selectedLatLng.value = LatLng(defaultOrFetchLocation.latitude, defaultOrFetchLocation.longitude);
}

private fun onMarkerClick(it: Marker, selectedLatLng: MutableState<LatLng?>, autocomplete: AutocompleteController?, onPlaceClicked: (PlaceData) -> Unit) {
    // Only a marker whose MarkerData holds a place with a location moves the camera and reports
    // the place; any other marker tap is dropped silently.
    val tag = it.tag as? MarkerData;
    val item = tag?.place;
    val location = item?.location;
    if (item != null && location != null) {
        selectedLatLng.value = location;
        if (autocomplete != null) {
            autocomplete.onMarkerSelected();
        }
        onPlaceClicked.invoke(item);
    }
}
