package history

import cache.HistoryCache
import java.lang.reflect.Type

/**
 * A search history kept in one preference string, newest first, at most getMaxItems() entries;
 * getKey() reads the stored string.
 */
abstract class HistoryPreference<T> : HistoryCache<T>() {

    abstract fun getMaxItems(): Int

    abstract fun getType(): Type

    abstract fun matchesValue(value: T, query: String): Boolean

    abstract fun getKey(): String

    abstract fun setPreference(newPreference: String)

    override fun getItemType(): Type = getType()

    override fun getMaxCount(): Int = getMaxItems()

    override fun loadHistory(): String = getKey()

    override fun saveHistory(newPreference: String) = setPreference(newPreference)

    override fun isMatch(thisItem: T, query: String): Boolean = matchesValue(thisItem, query)
}
