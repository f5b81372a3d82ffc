/*
 * Holds the markers to draw plus the optional index of one to locate.
 */
package app.routemap

import com.google.android.gms.maps.model.MarkerOptions

data class RouteMapMarkerOptions(val markerOptions: List<MarkerOptions>, val locateMarkerIndex: Int?)
