package history

import cache.HistoryCache
import java.lang.reflect.Type

/**
 * A search history kept in one preference string, newest first, at most getMaxSize() entries.
 */
abstract class SearchHistory<T> : HistoryCache<T>() {

    abstract fun getType(): Type

    abstract fun getMaxSize(): Int

    abstract fun matches(item: T, query: String): Boolean

    abstract fun getPreference(): String

    abstract fun setPreference(newPreference: String)

    override fun getItemType(): Type = getType()

    override fun getMaxCount(): Int = getMaxSize()

    override fun loadHistory(): String = getPreference()

    override fun saveHistory(newPreference: String) = setPreference(newPreference)

    override fun isMatch(thisItem: T, query: String): Boolean = matches(thisItem, query)

    fun getHistory(): List<T> = getAll()

    /** Removes the entry at [index]; an index outside the history changes nothing. */
    fun removeHistoryItem(index: Int) {
        val items = getAll()
        if (index !in items.indices) return
        clear()
        items.filterIndexed { i, _ -> i != index }.asReversed().forEach { save(it) }
    }
}
