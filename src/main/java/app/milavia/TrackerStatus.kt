/*
 * Status values a tracker reports, among them bus entry, exit and change.
 */
package app.milavia

enum class TrackerStatus {
    START,
    STOP,
    TICK,
    BUS_ENTER,
    BUS_EXIT,
    BUS_CHANGED,
    UPDATED,
    TIMEOUT,
    OFFLINE,
}
