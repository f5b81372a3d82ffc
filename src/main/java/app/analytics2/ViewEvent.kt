package app.analytics2

import oathanalytics.AnalyticsSender

/**
 * Named event, sent together with its space id and parameters.
 */
internal class ViewEvent(private val eventName: String) : AbstractEvent() {

    private var enabled = true

    fun disable() {
        enabled = false
    }

    fun send() {
        // An empty name sends nothing; disable() only flags the event, it still gets sent.
        if (eventName.isNotEmpty()) {

            val spaceId = getSpaceId()

            AnalyticsSender.sendEvent(eventName, enabled = enabled, spaceId = spaceId, params = getParams())
        }
    }
}
