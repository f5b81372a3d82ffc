/*
 * Logs follow-list events; the follow button event adds the title as keyword and writes follow or
 * unfollow under elementKey from isFollowing.
 */
package podcast.tracking

class MyFollowPage : BasePage(Screen.MY_FOLLOW_PAGE) {

    fun logFollowButtonClick(title: String, isFollowing: Boolean) {
        EventType.FOLLOW_BUTTON_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withOptionalKeyword(title)
            .withFollowState(isFollowing)
            .track()
    }

    fun logPodcastClick(title: String) {
        EventType.PODCAST_CLICK.createEvent(screen, true).withSectionInfo().withOptionalKeyword(title).track()
    }
}
