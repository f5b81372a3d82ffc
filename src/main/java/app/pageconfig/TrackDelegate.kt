/*
 * Receives tracked events and page views, and reports a count per ScreenId.
 */
package app.pageconfig

import podcast.tracking.ScreenId

interface TrackDelegate {
    fun trackEvent(name:String, mustSend: Boolean, eventPageId: Long, customDimension: Map<String, Any>)
    fun trackPageView(name:String, mustSend: Boolean, pageViewPageId: Long, customDimension: Map<String, Any>)
    fun getCounters(): Map<ScreenId, Long>
}
