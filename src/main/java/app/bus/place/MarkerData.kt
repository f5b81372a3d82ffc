/*
 * Holds a map place, which may be null, and whether it is a POI place.
 */
package app.bus.place

import app.map.PlaceData

internal data class MarkerData(var place: PlaceData?, var isPoiPlace: Boolean = false)
