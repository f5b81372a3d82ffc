package app.routeplanning

/**
 * Reports what the user does in the place picker. The short forms are the picker's own events,
 * each sent as one of the tracked actions.
 */
interface AutocompleteController {
    fun trackSearchNearby()
    fun trackSpotCurrent()
    fun trackSpotThis()
    fun trackPlacePicker()
    fun trackSpotNearby()
    fun trackSpotMap()
    fun trackSpotMapPoi()

    fun resume() = trackPlacePicker()
    fun onCameraIdle() = trackSearchNearby()
    fun onMyLocation() = trackSpotCurrent()
    fun onMarkerSelected() = trackSpotMap()
    fun dismiss() = trackSpotThis()
    fun clear() = trackSpotNearby()
}
