package page

import app.map.Page
import app.map.PlaceActionListener
import app.util3.yi13nSend

/**
 * Sends the page's analytics event for each action on its place row.
 */
class PageState(private val page: Page) : PlaceActionListener {
    override fun onPlaceChanged() = yi13nSend(page.mapKey) {}

    override fun onPlaceCleared() = yi13nSend(page.resetKey) {}

    override fun onPlaceSwapped() {}

    override fun onPlaceRequested() = yi13nSend(page.inputKey) {}
}
