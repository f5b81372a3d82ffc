package app.bus.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.PointOfInterest
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.GoogleMapComposable
import com.google.maps.android.compose.MapUiSettings

/**
 * The app's map: reports when the camera starts moving and, once it stops, the projection and
 * the camera position.
 */
@Composable
fun BusComposeMap(
    modifier: Modifier = Modifier,
    uiSettings: MapUiSettings = MapUiSettings(),
    cameraPositionState: CameraPositionState,
    onMapLoaded: () -> Unit = {},
    onPOIClick: (PointOfInterest) -> Unit = {},
    onCameraMoveStarted: () -> Unit = {},
    onCameraIdle: (Projection, CameraPosition) -> Unit = { _, _ -> },
    content: @Composable @GoogleMapComposable () -> Unit = {},
) {
    LaunchedEffect(cameraPositionState) {
        snapshotFlow { cameraPositionState.isMoving }.collect { moving ->
            if (moving) {
                onCameraMoveStarted()
            } else {
                cameraPositionState.projection?.let { onCameraIdle(it, cameraPositionState.position) }
            }
        }
    }
    GoogleMap(
        modifier = modifier,
        cameraPositionState = cameraPositionState,
        uiSettings = uiSettings,
        onMapLoaded = onMapLoaded,
        onPOIClick = onPOIClick,
        content = content,
    )
}
