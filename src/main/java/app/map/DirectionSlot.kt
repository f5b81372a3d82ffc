/*
 * Pairs a preferences file name with a key prefix; both slots share one file.
 */
package app.map

enum class DirectionSlot(val group: String, val key: String) {
    DirectionSource("directions", "src"),
    DirectionDestination("directions", "dst")
}
