/*
 * One shared MapUiSettings instance with the compass, my-location button, rotation, zoom controls
 * and zoom gestures all turned on.
 */
package app.bus.ui

import com.google.maps.android.compose.MapUiSettings

object MapUiDefaults {
    val mapUiSettings = MapUiSettings(
        compassEnabled = true,
        myLocationButtonEnabled = true,
        rotationGesturesEnabled = true,
        zoomControlsEnabled = true,
        zoomGesturesEnabled = true
    )
}
