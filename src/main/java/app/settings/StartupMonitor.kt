package app.settings

/**
 * Ends the monitored app startup when the first scene is displayed.
 */
object StartupMonitor {
    private var startupEnded = false

    fun onSceneDisplayed() {
        if (startupEnded) return
        startupEnded = true
        if (EmbraceReporter.isStarted2()) {
            EmbraceReporter.endAppStartup2()
        }
    }
}
