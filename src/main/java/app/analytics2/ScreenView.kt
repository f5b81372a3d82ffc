/*
 * Sends one screen view with the space id and extra parameters collected by AbstractEvent, and
 * skips empty names.
 */
package app.analytics2

import oathanalytics.AnalyticsSender

/**
 * Screen view event.
 */
internal class ScreenView(private val screen: Screen) : AbstractEvent() {

    fun send() {
        screen.getValue().takeIf { str -> str.isNotEmpty() }?.let { valueName ->
            AnalyticsSender.sendScreen(valueName, spaceId = getSpaceId(), params = getParams())
        }
    }
}
