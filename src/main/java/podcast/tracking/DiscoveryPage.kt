/*
 * Logs the discovery screen's own click and swipe events on top of BasePage's shared ones; every
 * event carries section info and is flagged as a user action.
 */
package podcast.tracking

class DiscoveryPage : BasePage(Screen.DISCOVERY_PAGE) {

    fun logFollowClick(title: String) {
        EventType.FOLLOW_CLICK.createEvent(screen, true).withSectionInfo().withOptionalKeyword(title).track()
    }

    fun logModuleSwipe() {
        EventType.MODULE_SWIPE.createEvent(screen, true).withSectionInfo().track()
    }

    fun logPlayHistoryClick(title: String) {
        EventType.PLAY_HISTORY_CLICK.createEvent(screen, true).withSectionInfo().withOptionalKeyword(title).track()
    }

    fun logPodcastClick(title: String) {
        EventType.PODCAST_CLICK.createEvent(screen, true).withSectionInfo().withOptionalKeyword(title).track()
    }
}
