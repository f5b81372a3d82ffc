/*
 * Pairs a departure and an arrival window, each given as a start and end string.
 */
package app.timeoffset

data class TimeOffset(
    val departure: Offset,
    val arrival: Offset
) {
    data class Offset(
        val start: String,
        val end: String
    )
}
