/*
 * Wraps the Maps Compose GoogleMap, passing its settings and callbacks straight through, and adds
 * camera move-start and idle callbacks. The camera state's moving flag and a remembered loaded
 * flag, set from the map's load callback, together key an effect that reports movement starting
 * or, once loaded and still, the idle projection and position.
 */
package app.bus.ui

import android.location.Location
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PointOfInterest
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.DefaultIndoorStateChangeListener
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.IndoorStateChangeListener
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState

@Composable
fun BusComposeMap(
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    mapOptions: () -> GoogleMapOptions = { GoogleMapOptions() },
    properties: MapProperties = MapProperties(),
    locationSource: LocationSource? = null,
    uiSettings: MapUiSettings = MapUiDefaults.mapUiSettings,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    listener: IndoorStateChangeListener = DefaultIndoorStateChangeListener,
    onMapClick: ((LatLng) -> Unit)? = null,
    onMapLongClick: ((LatLng) -> Unit)? = null,
    onMapLoaded: (() -> Unit)? = null,
    onMyLocationButtonClick: (() -> Boolean)? = null,
    onMyLocationClick: ((Location) -> Unit)? = null,
    onPOIClick: ((PointOfInterest) -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(),
    onCameraMoveStarted: (() -> Unit)? = null,
    onCameraIdle: ((Projection, CameraPosition) -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // Reading isMoving here ties recomposition to the camera's moving state, so each change
    // restarts the effect below.
    val isMoving = cameraPositionState.isMoving
    // Starts false and is remembered, so once the load callback sets it, it stays true for this
    // composition.
    var isLoaded by remember { mutableStateOf(false) }
    // Keyed on both values, so finishing loading while the camera is already still also triggers
    // an idle report without any camera move.
    LaunchedEffect(isMoving, isLoaded) {
        val p = cameraPositionState.projection
        // Idle is reported only after loading and with a projection present; if the camera stops
        // before loading, the report waits until isLoaded turns true and the effect reruns.
        if (!isMoving && p != null && isLoaded){
            onCameraIdle?.invoke(p, cameraPositionState.position)
        } else if (isMoving){
            onCameraMoveStarted?.invoke()
        }
    }

    // The load callback sets isLoaded before forwarding to the caller's onMapLoaded, which lets
    // the effect above report the first idle position.
    GoogleMap(
        modifier = modifier,
        cameraPositionState = cameraPositionState,
        contentDescription = contentDescription,
        googleMapOptionsFactory = mapOptions,
        uiSettings = uiSettings,
        onMapLoaded = {
            isLoaded = true
            onMapLoaded?.invoke()
        },
        indoorStateChangeListener = listener,
        onMapClick = onMapClick,
        onMapLongClick = onMapLongClick,
        onMyLocationButtonClick = onMyLocationButtonClick,
        onMyLocationClick = onMyLocationClick,
        onPOIClick = onPOIClick,
        contentPadding = contentPadding,
        properties = properties,
        locationSource = locationSource,
        content = content,
    )
}
