/*
 * Sets five GoogleMap UI controls in parameter order (zoom controls, compass, my-location button,
 * map toolbar and rotate gestures), each enabled by default.
 */
package app.util3

import com.google.android.gms.maps.GoogleMap

fun GoogleMap.applyPushSettings(
    hvdCallout: Boolean = true,
    hvdSegment: Boolean = true,
    hvdSignal: Boolean = true,
    newsInline: Boolean = true,
    newsOverlay: Boolean = true,
) {
    this.uiSettings.setZoomControlsEnabled(hvdCallout)
    this.uiSettings.setCompassEnabled(hvdSegment)
    this.uiSettings.setMyLocationButtonEnabled(hvdSignal)
    this.uiSettings.setMapToolbarEnabled(newsInline)
    this.uiSettings.setRotateGesturesEnabled(newsOverlay)
}
