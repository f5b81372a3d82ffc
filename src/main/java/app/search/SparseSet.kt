package app.search

import android.util.SparseArray

/**
 * Returns a new set, so removing from it leaves the sparse array unchanged.
 */
fun SparseArray<*>.toIntSet(): MutableSet<Int> {
    return keySet()
}

// Collects every key of the sparse array into a mutable set.
private fun <E> SparseArray<E>.keySet(): MutableSet<Int> {
    return (0 until size()).map { keyAt(it) }.toMutableSet()
}
