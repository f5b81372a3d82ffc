package bus.favorite

import com.quatador.mobile.client.android.abu.bus.search.result.RouteSearchHistory

/**
 * Creates its own SearchHistory when none is passed.
 */
internal class SearchHistoryRepository(
    private val history: RouteSearchHistory = RouteSearchHistory()
) {

    fun clear() {
        history.clear()
    }

    suspend fun getHistory(): List<Int> {
        return history.getHistory()
    }

    /**
     * The index goes to SearchHistory unchecked.
     */
    fun removeHistoryItem(index: Int) {
        history.removeHistoryItem(index)
    }

}
