/*
 * Builds a BreakingNewsViewModel from the stored API and list id for every requested class,
 * casting the result to the requested type without checking it.
 */
package app.breakingnews

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import bus.news.BreakingNewsApi

class BreakingNewsViewModelFactory(
        private val breakingNewsAPIService: BreakingNewsApi,
        private val listId: String,
): ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BreakingNewsViewModel(breakingNewsAPIService, listId) as T
    }
}
