/*
 * Logs a tapped search keyword; withKeyword requires a non-null keyword.
 */
package podcast.tracking

class SearchAssistPage : BasePage(Screen.SEARCH_ASSIST_PAGE) {

    fun logSearchKeyword(keyword: String) {
        EventType.SEARCH_KEYWORD_CLICK.createEvent(screen, true).withSectionInfo().withKeyword(keyword).track()
    }
}
