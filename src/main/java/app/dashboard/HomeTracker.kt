package app.dashboard

/**
 * Analytics tracker for the home screen.
 */
interface HomeTracker {
    fun trackHomeScreenView()
    fun trackHomeClick(value: String)
    /**
     * The event name comes from the caller, and the title is sent as a parameter.
     */
    fun trackEvent(eventName: String, title: String)
}
