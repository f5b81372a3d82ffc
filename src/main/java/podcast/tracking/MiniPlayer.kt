/*
 * Logs the mini player's fast-forward as a PLAYER_CLICK carrying the forward15s element value.
 */
package podcast.tracking

class MiniPlayer : BasePage(Screen.MINI_PLAYER) {

    fun fastForward() {
        EventType.PLAYER_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withElement(EventBuilder.ElementAction.FASTFORWARD)
            .track()
    }
}
