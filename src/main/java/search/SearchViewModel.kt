/*
 * Keeps the search keyword and the screen state in a SavedStateHandle and exposes both as
 * LiveData, so they survive recreation. Edits save the keyword and set HINT, a search or enter
 * release saves it and sets RESULT, and ensureEntryState sets ENTRY only when no state exists.
 */
package search

import android.view.KeyEvent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class SearchViewModel(
    private val savedState: SavedStateHandle
) : ViewModel() {
    enum class SearchState {
        ENTRY,
        HINT,
        RESULT
    }

    companion object {
        private const val KEY_KEYWORD = "KEY_KEYWORD"
        private const val KEY_STATE = "KEY_STATE"
    }

    private val keywordLiveData: LiveData<String> = savedState.getLiveData(KEY_KEYWORD)

    val keyword: LiveData<String>
        get() = keywordLiveData
    /**
     * Each read fetches the handle's LiveData for KEY_STATE, so assigning its value writes into
     * the saved state.
     */
    val state: MutableLiveData<SearchState>
        get() = savedState.getLiveData(KEY_STATE)

    fun onTextChanged(s: CharSequence?) {
        // An unchanged keyword leaves the state alone, for example when the fragment writes the
        // saved keyword back into the bar.
        if (keywordLiveData.value != s.toString()) {
            saveKeyword(s.toString())
            state.value = SearchState.HINT
        }
    }

    fun onKeyPressed(keyCode: Int, event: KeyEvent, onPreStartSearch: (String) -> Unit): Boolean {
        val keyword = keywordLiveData.value
        // A null or blank keyword never submits and leaves the key unconsumed.
        if (keyword.isNullOrBlank()) {
            return false
        }

        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            // Only the release triggers, so one press submits once; the matching key-down returns
            // false.
            if (event.action == KeyEvent.ACTION_UP) {
                // trigger the search
                onPreStartSearch(keyword)
                submitSearch(keyword)
                return true
            }
        }
        return false
    }

    fun ensureEntryState() {
        if (state.value == null) {
            // first time set up
            state.value = SearchState.ENTRY
        }
    }

    private fun submitSearch(keyword: String) {
        saveKeyword(keyword)
        state.value = SearchState.RESULT
    }

    fun saveKeyword(keyword: String) {
        savedState.set(KEY_KEYWORD, keyword)
    }
}
