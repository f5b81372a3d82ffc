package navigation

/** What the browser does with a URL a page asks for. */
enum class EventType {
    /** The web view loads it. */
    Default,
    /** The web view does not load it; the app handles it in place (sign-in). */
    Override,
    /** The URL went to another screen or app. */
    Redirect,
}
