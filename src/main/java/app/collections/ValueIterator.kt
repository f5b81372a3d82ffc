/*
 * Yields each value from a node's key-value slots, the second slot of every pair.
 */
package app.collections

import app.internal.assertCondition

internal class ValueIterator<K, V> : NodeIterator<K, V, V>() {
    override fun next(): V {
        assertCondition(checkForComodification())
        index += 2
        @Suppress("UNCHECKED_CAST")
        return array[index - 1] as V
    }
}
