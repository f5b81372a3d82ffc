/*
 * Gives immutable persistent lists from kotlinx.collections.immutable the name ItemList, with an
 * extension and JvmStatic helpers so Java code can build them too.
 */
package app.collections

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

typealias ItemList<T> = ImmutableList<T>

fun <T> Iterable<T>.toItemList(): ItemList<T> = toImmutableList()

object CollectionUtils {
    // emptyList and emptyItemList both return an empty persistent list.
    @JvmStatic
    fun <T> emptyList(): ItemList<T> = persistentListOf()

    @JvmStatic
    fun <T> emptyItemList(): ItemList<T> = persistentListOf()

    @JvmStatic
    fun <T> listOf(vararg items: T): ItemList<T> = persistentListOf(*items)

    @JvmStatic
    fun <T> toItemList(items: Iterable<T>): ItemList<T> = items.toImmutableList()

    // Returns null both for an empty iterable and for a first element that is itself null.
    @JvmStatic
    fun <T> firstOrNull(items: Iterable<T>): T? = items.firstOrNull()
}
