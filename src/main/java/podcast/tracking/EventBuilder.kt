/*
 * Collects one event's parameters in a mutable map and passes them to the track delegate. Each
 * with method writes to that map and returns the same builder, so a later write to a key replaces
 * an earlier one.
 */
package podcast.tracking

import app.pageconfig.PctSdk
import app.pageconfig.TrackDelegate

class EventBuilder(
    private val type: EventCategory, private val eventName: String,
    private val params: MutableMap<String, Any>, private val trackDelegate: TrackDelegate,
    private val screen: Screen, private val isUserAction: Boolean,
) {
    fun withSectionInfo(): EventBuilder {
        params[AnalyticsKeys.sectionKey] = AnalyticsKeys.sdkName
        params[AnalyticsKeys.subsectionKey] = screen.screenName
        return this
    }

    fun withKeyword(keyword: String) = apply {
        params[AnalyticsKeys.keywordKey] = keyword
    }

    /**
     * A null keyword leaves the map unchanged, so any keyword set earlier stays.
     */
    fun withOptionalKeyword(keyword: String?) = apply {
        keyword?.let {
            params[AnalyticsKeys.keywordKey] = it
        }
    }

    /**
     * true writes the pause value, false the play value.
     */
    fun withPlayState(isPlaying: Boolean) = apply {
        params[AnalyticsKeys.categoryKey] = if (isPlaying) AnalyticsKeys.pauseValue else AnalyticsKeys.playValue
    }

    fun withFollowState(isFollowing: Boolean) = apply {
        params[AnalyticsKeys.elementKey] = if (isFollowing) AnalyticsKeys.followValue else AnalyticsKeys.unfollowValue
    }

    /**
     * Shares categoryKey with withPlayState and withSdkInfo; whichever of them runs last decides
     * the value sent.
     */
    fun withElement(type: ElementAction) = apply {
        params[AnalyticsKeys.categoryKey] = type.value
    }

    fun withSdkInfo() = apply {
        params[AnalyticsKeys.categoryKey] = PctSdk.isLoggedIn()
    }


    /**
     * screen.screenId is read here, so the delegate's counter is looked up at send time, not when
     * the builder was made.
     */
    fun track() {
        when (type) {
            EventCategory.ScreenView -> {
                trackDelegate.trackPageView(eventName, isUserAction, screen.screenId, params)
            }

            EventCategory.Event -> trackDelegate.trackEvent(eventName, isUserAction, screen.screenId, params)
        }
    }


    enum class EventCategory {
        Event,
        ScreenView,
    }

    enum class ElementAction(val value: String) {
        PLAY_SPEED_HALF("0.5x"),
        PLAY_SPEED_NORMAL("1x"),
        PLAY_SPEED_HALF_AGAIN("1.5x"),
        PLAY_SPEED_DOUBLE("2.0x"),
        FASTFORWARD("forward15s"),
        REWIND("backward15s"),
        REMOVE_ALL_PLAY_RECORDS("remove_podcast_history"),
        SEEK("progress_bar"),
    }
}
