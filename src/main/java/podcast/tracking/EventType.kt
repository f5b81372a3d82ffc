/*
 * Lists each event's sent name and its category; category defaults to Event, and only SCREENVIEW
 * is a ScreenView, so only it reaches trackPageView.
 */
package podcast.tracking

enum class EventType(val eventName: String, val category: EventBuilder.EventCategory = EventBuilder.EventCategory.Event) {
    SCREENVIEW("podcastsdk_screen", category = EventBuilder.EventCategory.ScreenView),
    PLAYER_CLICK("podcastsdk_player_click"),
    PAUSE_CLICK("podcastsdk_pause_click"),
    EPISODE_CLICK("podcastsdk_episode_click"),
    MODULE_CLICK("podcastsdk_module_click"),
    /**
     * DiscoveryPage.logModuleSwipe sends this one, under the podcast swipe name.
     */
    MODULE_SWIPE("podcastsdk_podcast_swipe"),
    EXPLORE_CLICK("podcastsdk_explore_click"),
    SHARE_CLICK("podcastsdk_share_click"),
    PODCAST_CLICK("podcastsdk_podcast_click"),
    PLAY_HISTORY_CLICK("podcastsdk_history_click"),
    FOLLOW_BUTTON_CLICK("podcastsdk_followbutton_click"), // my follow page & podcast page
    FOLLOW_CLICK("podcastsdk_follow_click"), // discovery page
    SEARCH_KEYWORD_CLICK("podcastsdk_searchkeyword_click"),
}
