/*
 * Stores a history as one JSON string through the subclass's load and save hooks. Every read
 * parses the whole string. save rewrites the string with the new item at the front, earlier equal
 * items removed, and the list cut to getMaxCount().
 */
package cache

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * Search history kept as one JSON list in a preference string: newest first, without repeats,
 * cut to getMaxCount() entries.
 */
abstract class HistoryCache<T> {

    private val gson = Gson()

    protected abstract fun getItemType(): Type

    protected abstract fun getMaxCount(): Int

    protected abstract fun loadHistory(): String

    protected abstract fun saveHistory(newPreference: String)

    protected abstract fun isMatch(thisItem: T, query: String): Boolean

    fun getAll(): List<T> {
        val json = loadHistory()
        if (json.isEmpty()) return emptyList()
        return try {
            // JSON that fails to parse and a null parse result both read as an empty history
            // rather than an error.
            gson.fromJson<List<T>>(json, getItemType()) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun search(query: String): List<T> = getAll().filter { isMatch(it, query) }

    fun save(item: T) {
        // Equality uses T's equals. For example, with history [b, a, c] and a maximum of 2, saving
        // a gives [a, b, c], which is cut to [a, b].
        val items = getAll().filter { it != item }.toMutableList()
        items.add(0, item)
        saveHistory(gson.toJson(items.take(getMaxCount()), getItemType()))
    }

    fun clear() {
        // getAll reads the empty string as an empty list.
        saveHistory("")
    }
}
