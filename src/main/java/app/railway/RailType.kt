/*
 * Selects high-speed or conventional railway data, each carrying a numeric limit.
 */
package app.railway

enum class RailType(private val typeId: Int, val limit: Int) {
    RAILWAY(1, 60),
    HIGHSPEED(2, 29),
}
