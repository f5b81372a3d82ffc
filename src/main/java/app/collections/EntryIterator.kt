/*
 * Yields a node's key-value slots as entries: each next checks for comodification, moves index two
 * slots and wraps that pair with the node.
 */
package app.collections

import app.internal.assertCondition

internal class EntryIterator<K, V>(
    private val node: MapNode<K, V>,
) : NodeIterator<K, V, Map.Entry<K, V>>() {
    override fun next(): Map.Entry<K, V> {
        assertCondition(checkForComodification())
        index += 2
        @Suppress("UNCHECKED_CAST")
        return MapEntry(
            node = node,
            key = array[index - 2] as K,
            value = array[index - 1] as V,
        )
    }
}
