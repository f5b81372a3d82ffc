/*
 * Holds one bike station's data and chooses which of its two names to display.
 */
package app.model

data class BikeStation(
    val id: Int,
    val name: String,
    val nameEn: String,
    val open: Boolean,
    val total: Int,
    val occupied: Int,
    val eOccupied: Int,
    val lat: Double,
    val lon: Double,
    val time: String,
    val free: Int
) {
    /**
     * An empty nameEn falls back to name, whatever useLocalName says.
     */
    fun getDisplayName(useLocalName: Boolean): String = if (useLocalName || nameEn.isEmpty()) name else nameEn
}
