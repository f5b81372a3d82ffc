package tracking

/** Pages the app tracks. */
object PageTracker {
    enum class Page {
        RouteInfo,
    }
}
