/*
 * Sends home screen analytics through the yi13n helpers: a screen view, plus click events whose
 * text goes under the SLK parameter key. Each event sets its space id in its builder block.
 */
package app.dashboard

import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView

/**
 * Implementation of HomeTracker that sends Yi13n events.
 */
class AnalyticsHomeTracker : HomeTracker {

    private val currentSpaceId = SpaceId.Home

    override fun trackHomeScreenView() {
        yi13nSendScreenView(Screen.Home) {
            setSpaceId(currentSpaceId)
        }
    }

    override fun trackHomeClick(value: String) {
        yi13nSend("home_click") {
            setSpaceId(currentSpaceId)
            configure { params ->
                with(params) { ParamKey.SLK.putFromParamKey(value) }
            }
        }
    }

    override fun trackEvent(eventName: String, title: String) {
        yi13nSend(eventName) {
            // trackEvent reports under the breaking news space id, not the home one held in
            // currentSpaceId.
            setSpaceId(SpaceId.BreakingNews)
            configure { params ->
                with(params) { ParamKey.SLK.putFromParamKey(title) }
            }
        }
    }
}
