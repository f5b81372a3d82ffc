package maps

/**
 * What a directions result draws on the map: one polyline a step and markers at its ends.
 * Marker type 0 is the start, 1 the end, 2 a stop between steps.
 */
sealed class MapElement {
    abstract val title: String

    data class Polyline(
        override val title: String,
        val encodedPolyline: String?,
        val color: Int,
    ) : MapElement()

    data class Marker(
        override val title: String,
        val lat: Double,
        val lng: Double,
        val type: Int,
    ) : MapElement()
}
