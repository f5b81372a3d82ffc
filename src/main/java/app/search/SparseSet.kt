package app.search

import t.G_2

/**
 * Returns a new set, so removing from it leaves the sparse array unchanged.
 */
fun G_2<*>.toIntSet(): MutableSet<Int> {
    return keySet()
}

// Collects every key of the sparse array into a mutable set.
private fun <E> G_2<E>.keySet(): MutableSet<Int> {
    return (0 until q()).map { k(it) }.toMutableSet()
}
