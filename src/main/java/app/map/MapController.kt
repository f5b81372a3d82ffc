package app.map

/**
 * The map the app draws on.
 */
typealias MapController = com.google.android.gms.maps.GoogleMap
