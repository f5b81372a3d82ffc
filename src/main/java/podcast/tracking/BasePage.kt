/*
 * Base tracker fixed to one Screen; each method builds an event for that screen marked as a user
 * action, adds section info and sends it.
 */
package podcast.tracking

open class BasePage(val screen: Screen) {
    fun logScreenView() {
        EventType.SCREENVIEW.createEvent(screen, true).withSectionInfo().withSdkInfo().track()
    }

    /**
     * Sends the pause value only when both flags are true; any other pair sends the play value.
     */
    fun logPlayerClick(keyword: String?, isPlaying: Boolean, isComplete: Boolean) {
        EventType.PLAYER_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withOptionalKeyword(keyword)
            .withPlayState(isPlaying && isComplete)
            .track()
    }

    fun logEpisodeClick(keyword: String? = null) {
        EventType.EPISODE_CLICK.createEvent(screen, true).withSectionInfo().withOptionalKeyword(keyword).track()
    }

    fun logShare(title: String) {
        EventType.SHARE_CLICK.createEvent(screen, true).withSectionInfo().withKeyword(title).track()
    }
}
