package app.collections

import androidx.compose.runtime.Immutable

/**
 * Read-only list that Compose treats as stable; equal when the items are equal.
 */
@Immutable
class ItemList<T>(private val items: List<T> = emptyList()) : List<T> by items {

    override fun equals(other: Any?): Boolean = other is ItemList<*> && items == other.items

    override fun hashCode(): Int = items.hashCode()

    override fun toString(): String = items.toString()
}

fun <T> Iterable<T>.toItemList(): ItemList<T> = ItemList(toList())
