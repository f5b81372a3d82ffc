/*
 * Emits downstream only the Int second component of each incoming value, after casting it to a
 * Pair.
 */
package app.railway

import kotlinx.coroutines.flow.FlowCollector

class MappedCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as Pair<*, Int>).second)
    }
}
