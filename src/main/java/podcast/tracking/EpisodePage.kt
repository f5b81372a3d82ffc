/*
 * Logs episode-screen events; the four player controls and the speed picker all send PLAYER_CLICK
 * and differ only by the ElementAction value written under categoryKey.
 */
package podcast.tracking

class EpisodePage : BasePage(Screen.EPISODE_PAGE) {

    fun fastForward() {
        EventType.PLAYER_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withElement(EventBuilder.ElementAction.FASTFORWARD)
            .track()
    }

    fun removeAllPlayRecords() {
        EventType.PLAYER_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withElement(EventBuilder.ElementAction.REMOVE_ALL_PLAY_RECORDS)
            .track()
    }

    fun rewind() {
        EventType.PLAYER_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withElement(EventBuilder.ElementAction.REWIND)
            .track()
    }

    fun seek() {
        EventType.PLAYER_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withElement(EventBuilder.ElementAction.SEEK)
            .track()
    }

    fun logExploreClick(title: String) {
        EventType.EXPLORE_CLICK.createEvent(screen, true).withSectionInfo().withOptionalKeyword(title).track()
    }

    fun logPodcastClick(title: String) {
        EventType.PODCAST_CLICK.createEvent(screen, true).withSectionInfo().withOptionalKeyword(title).track()
    }

    /**
     * Matches the speed by exact float equality; any speed not listed, such as 1.25f or 0.75f, is
     * logged as 1x, the same as normal speed.
     */
    fun logPlaySpeed(speed: Float) {
        val element = when (speed) {
            0.5f -> EventBuilder.ElementAction.PLAY_SPEED_HALF
            1f -> EventBuilder.ElementAction.PLAY_SPEED_NORMAL
            1.5f -> EventBuilder.ElementAction.PLAY_SPEED_HALF_AGAIN
            2f -> EventBuilder.ElementAction.PLAY_SPEED_DOUBLE
            else -> EventBuilder.ElementAction.PLAY_SPEED_NORMAL
        }
        // Nothing else in this chain writes categoryKey, so the chosen element is the value sent.
        EventType.PLAYER_CLICK.createEvent(screen, true)
            .withSectionInfo()
            .withElement(element)
            .track()
    }
}
