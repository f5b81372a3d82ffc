/*
 * Maps HistoryCache's hooks onto abstract members a subclass supplies: element type, size limit,
 * preference read and write, and match rule.
 */
package history

import cache.HistoryCache
import java.lang.reflect.Type

/**
 * History kept in one preference string, described by its element type, size and match rule.
 */
abstract class HistoryPreferenceStore<T> : HistoryCache<T>() {

    abstract val type: Type

    abstract val maxSize: Int

    abstract fun loadPreference(): String

    abstract fun savePreference(newPreference: String)

    abstract fun matches(thisItem: T, query: String): Boolean

    override fun getItemType(): Type = type

    override fun getMaxCount(): Int = maxSize

    override fun loadHistory(): String = loadPreference()

    override fun saveHistory(newPreference: String) = savePreference(newPreference)

    override fun isMatch(thisItem: T, query: String): Boolean = matches(thisItem, query)

    /**
     * This overload takes an item and adds it through save, while saveHistory(String) writes the
     * whole preference string.
     */
    fun saveHistory(item: T) = save(item)

    fun fetchRoutes(): List<T> = getAll()
}
