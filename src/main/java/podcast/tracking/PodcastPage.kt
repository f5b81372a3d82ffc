/*
 * Logs podcast-screen events; its explore click carries no keyword, and its follow button event
 * matches MyFollowPage's but is tagged with this screen.
 */
package podcast.tracking

class PodcastPage : BasePage(Screen.PODCAST_PAGE) {
    fun logExploreClick() {
        EventType.EXPLORE_CLICK.createEvent(screen, true).withSectionInfo().track()
    }

    fun logFollowButtonClick(title: String, isFollowing: Boolean) {
        EventType.FOLLOW_BUTTON_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withOptionalKeyword(title)
            .withFollowState(isFollowing)
            .track()
    }
}
