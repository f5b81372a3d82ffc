package events

/** Reported when one route key shows more than once in a route list. */
class DuplicateRoutesEvent {
    val type: String = "duplicate_routes"
}
