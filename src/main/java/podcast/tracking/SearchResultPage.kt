/*
 * Logs a podcast tap on search results, with the title sent as keyword.
 */
package podcast.tracking

class SearchResultPage : BasePage(Screen.SEARCH_RESULT_PAGE) {

    fun logPodcastClick(title: String) {
        EventType.PODCAST_CLICK.createEvent(screen, true).withSectionInfo().withOptionalKeyword(title).track()
    }
}
